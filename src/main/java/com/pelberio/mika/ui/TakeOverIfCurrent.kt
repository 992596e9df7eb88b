/*
 * Guards a takeover request by reading the runtime's current state once when invoked and calling
 * takeover only for the bound call id.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class TakeOverIfCurrent(
    private val runtime: CallRuntime,
    private val callId: String,
    private val failureText: String,
) {
    suspend operator fun invoke(): CallActionResult {
        // Only take over if the same call is still active and allows it.
        val current = runtime.state.value
        if (current.callId == callId && current.canTakeOver) return runtime.takeover()
        // When the ids differ or takeover is not allowed, the runtime is not called and the result
        // is unsuccessful with the caller's failure text.
        return CallActionResult(false, failureText)
    }
}
