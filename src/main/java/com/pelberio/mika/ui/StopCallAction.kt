/*
 * Binds the runtime so a stop request can be issued and its result returned.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class StopCallAction(private val runtime: CallRuntime) {
    suspend operator fun invoke(): CallActionResult = runtime.stop()
}
