/*
 * Binds the runtime so a history entry's handled flag can be set by id, returning its result.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class SetHistoryHandledRef(private val runtime: CallRuntime) {
    suspend operator fun invoke(id: String, handled: Boolean): CallActionResult =
        runtime.setHistoryHandled(id, handled)
}
