/*
 * Binds a minute count so invoking it later asks the call runtime to pause auto-answer for that
 * long.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class PauseAutoAnswerAction(
    private val runtime: CallRuntime,
    private val minutes: Int,
) {
    suspend operator fun invoke(): CallActionResult = runtime.pauseAutoAnswer(minutes)
}
