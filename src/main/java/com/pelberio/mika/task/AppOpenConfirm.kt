/*
 * Asks the user before the run opens an app that needs their say: the run shows a confirmation
 * naming the app and waits for the answer in its inbox, then goes back to the state it had.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.confirm.ConfirmationNotifier

/** True when the user allows opening [pkg] (of [user], or ours when null). */
internal suspend fun TaskRun.confirmAppOpen(pkg: String, user: Int?, title: String, detail: String): Boolean {
    val before = _state.value
    val app = ConfirmationNotifier.appLabel(service, pkg) + (user?.let { " ($it)" } ?: "")
    val waiting = TaskState.WaitingConfirmation(ConfirmationRequest(IrrevAction.other, app, "$title\n$detail", null))
    try {
        val answer = inbox.await({ it is RunInput.Confirm }) { publish(waiting) } as RunInput.Confirm
        return answer.choice == ConfirmChoice.Once
    } finally {
        if (_state.value == waiting) publish(before)
    }
}
