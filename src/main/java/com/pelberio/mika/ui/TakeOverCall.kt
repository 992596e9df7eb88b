/*
 * Runs the guarded takeover on the main dispatcher, building a fresh TakeOverIfCurrent for each
 * invocation so its state check reads the latest value.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TakeOverCall(
    private val runtime: CallRuntime,
    private val callId: String,
    private val failureText: String,
) {
    /**
     * Main.immediate runs the block at once when the caller is already on the main thread, with no
     * queued redispatch before the check.
     */
    suspend operator fun invoke(): CallActionResult = withContext(Dispatchers.Main.immediate) {
        TakeOverIfCurrent(
            runtime = runtime,
            callId = callId,
            failureText = failureText,
        )()
    }
}
