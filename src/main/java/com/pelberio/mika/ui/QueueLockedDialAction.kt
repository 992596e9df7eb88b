/*
 * Forwards a call task submission's number, SIM id and brief to the runtime's queueLockedDial and
 * returns its result.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class QueueLockedDialAction(private val runtime: CallRuntime, private val submission: CallTaskSubmission) {
    suspend operator fun invoke(): CallActionResult = runtime.queueLockedDial(submission.number, submission.simId, submission.brief)
}
