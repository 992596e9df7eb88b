/*
 * Binds one call id so invoking it later asks the call runtime to hang up that call.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class HangupCallAction(
    private val runtime: CallRuntime,
    private val callId: String,
) {
    suspend operator fun invoke(): CallActionResult = runtime.hangup(callId)
}
