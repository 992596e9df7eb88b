/*
 * What a finished run keeps besides its turn: the judged outcome written into its run record and
 * onto its turn, the stop summary saved as its turn's result, and the models a stop summary uses
 * when the run never got as far as building its own.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.JudgedOutcome
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.i18n.tr

/** Records [judged] under [runId]: an "outcome" event in the record, and the turn's verified mark. */
internal fun TaskRun.recordOutcome(
    k: TaskRun.LearnKit,
    runId: String,
    judged: JudgedOutcome,
    conversations: ConversationStore,
) {
    val detail = judged.outcome.wire + judged.reason?.let { ": $it" }.orEmpty()
    k.runStore?.append(runId, RunEvent.State(System.currentTimeMillis(), "outcome", detail))
    val verified = when (judged.outcome) {
        RunOutcome.Done -> true
        RunOutcome.Partial, RunOutcome.NotPossible -> false
        RunOutcome.Unknown -> null
    }
    conversations.updateTurn(conversationId, runId) { copy(verified = verified) }
}

/** The main model and the light one (if any) for a stop summary, built for this run's session. */
internal fun TaskRun.stopSummaryModels(): Pair<ChatModel, ChatModel?> {
    val strong = env.modelFactory(service, session) ?: error(tr(R.string.fail_model_untested, "main"))
    return strong to env.lightModelFactory(service, session)
}

/** Saves [summary] as the result of the turn of [runId]. */
internal fun persistStopSummary(store: ConversationStore, run: TaskRun, runId: String, summary: String) {
    store.updateTurn(run.conversationId, runId) { copy(result = summary) }
}
