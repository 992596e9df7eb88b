/*
 * Holds the call runtime so each invocation asks it to resume auto-answer.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class ResumeAutoAnswerAction(
    private val runtime: CallRuntime,
) {
    suspend operator fun invoke(): CallActionResult = runtime.resumeAutoAnswer()
}
