/*
 * Turns a call task submission into a suspendable dial request on the runtime.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class DialSubmissionAction(private val runtime: CallRuntime, private val submission: CallTaskSubmission) {
    /**
     * The runtime's result is returned unchanged.
     */
    suspend operator fun invoke(): CallActionResult = runtime.dial(submission.number, submission.simId, submission.brief)
}
