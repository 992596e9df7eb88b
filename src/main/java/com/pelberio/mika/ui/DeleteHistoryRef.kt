/*
 * Binds the runtime so a single history entry can be deleted by its id.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class DeleteHistoryRef(private val runtime: CallRuntime) {
    suspend operator fun invoke(id: String): CallActionResult = runtime.deleteHistory(id)
}
