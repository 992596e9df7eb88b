/*
 * Binds one call id so invoking it later asks the call runtime to cancel auto-answer for that
 * call.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class CancelAutoAnswerAction(
    private val runtime: CallRuntime,
    private val callId: String,
) {
    suspend operator fun invoke(): CallActionResult = runtime.cancelAutoAnswer(callId)
}
