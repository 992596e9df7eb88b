/*
 * Settles the judged outcome of a finished run, then may correct the trigger window that
 * recordDelivery marked as delivered. Finally, runs started from the UI learn from the turn. Each
 * stage catches and logs its own errors, so a failure in one stage never stops the later ones.
 */
package com.pelberio.mika.task

import android.content.Context
import android.util.Log
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.RunOrigin
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Judge the finished run, downgrade a delivered Succeeded trigger window if the judged outcome is
 * Partial or NotPossible, and, for UI-started runs, try to learn from the turn. A judge failure
 * yields a null judgement, which skips the downgrade.
 */
internal suspend fun TaskService.judgeAndLearn(scope: CoroutineScope, delivered: Ref.BooleanRef, end: TaskState, run: TaskRun, store: ConversationStore, app: Context) {
    // Any judging error turns into a null judgement, so the outcome below is null.
    val judged = runCatching { run.settleOutcome(end, store) }
        .onFailure { e -> Log.w("MikaTask", "outcome judging failed", e) }.getOrNull()
    val outcome = judged?.outcome
    // This matches the case where recordDelivery already called delivered: the result arrived and
    // the state is Succeeded, but the judge disagrees. The call below overwrites that success with
    // actionFailed.
    if (delivered.element && (outcome == RunOutcome.Partial || outcome == RunOutcome.NotPossible) && end is TaskState.Succeeded) {
        run.triggerWindowKey?.let { windowKey ->
            runCatching {
                // A missing or blank judge reason falls back to the same describe(end) text that
                // recordDelivery uses.
                val reason = judged?.reason?.takeIf { it.isNotBlank() } ?: TaskService.describe(end).second
                TriggerRuntime.actionFailed(app, windowKey, reason)
            }.onFailure { e -> Log.w("MikaTask", "could not downgrade trigger result", e) }
        }
    }
    // Runs of any other origin skip learning.
    if (run.provenance.origin != RunOrigin.Ui) return
    // The outcome may be null here if judging failed.
    runCatching { run.learnAfter(end, outcome, store) }
        .onFailure { e -> Log.w("MikaTask", "learning after run failed", e) }
}
