/*
 * Binds the runtime so the whole call history can be cleared with one call.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class ClearHistoryRef(private val runtime: CallRuntime) {
    suspend operator fun invoke(): CallActionResult = runtime.clearHistory()
}
