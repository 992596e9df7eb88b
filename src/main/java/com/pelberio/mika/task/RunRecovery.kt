/*
 * Settles the runs a process left behind. A run still marked Running that no live run holds was
 * cut off by the process going away: it is marked Interrupted, its trigger window is recorded as
 * failed, and its conversation gets a turn saying it was interrupted, with what its record shows
 * it did. Results still waiting in the outbox are sent again through their channels on the scope.
 * settleInterrupted settles the runs the service itself marked Interrupted as it went down.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.StopSummary
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RunRecovery(
    private val runs: RunStore,
    private val outbox: Outbox,
    private val channelFor: (String) -> Channel?,
    private val triggers: TriggerOutcomes,
    private val conversations: ConversationStore,
    private val scope: CoroutineScope,
    private val records: RunRecords,
    private val toolLabel: (String) -> String,
    private val appLabel: (String) -> String,
) {
    /** Settles the runs cut off before this process; [live] are runs this process holds. Returns them. */
    @Synchronized
    fun recover(live: Set<RunId> = emptySet()): List<StoredRun> {
        val cut = runs.all().filter { it.phase == RunPhase.Running && it.id !in live }
        cut.forEach(::settle)
        resend()
        return cut
    }

    /** Settles runs marked Interrupted that were not settled yet. */
    @Synchronized
    fun settleInterrupted() {
        runs.all().filter { it.phase == RunPhase.Interrupted && it.reply == null }.forEach(::settle)
    }

    /** The reply marks a run as settled, so it is settled once. */
    private fun settle(run: StoredRun) {
        val text = tr(R.string.task_interrupted)
        runs.save(run.copy(phase = RunPhase.Interrupted, active = false, reply = text, runSucceeded = false))
        run.triggerWindowKey?.let { runCatching { triggers.record(it, TriggerWindowState.Failed) } }
        val did = runCatching { records.events(run.id.value) }.getOrNull()
            ?.takeIf { StopSummary.worthSaying(it, null) }
            ?.let { StopSummary.plain(run.goal, it, null, toolLabel, appLabel) }
        runCatching {
            conversations.append(
                run.threadId,
                Turn(run.triggerCondition ?: run.goal, text, "failed", result = did, atMs = System.currentTimeMillis()),
            )
        }
    }

    private fun resend() {
        for (entry in outbox.pending()) {
            val channel = channelFor(entry.channelId) ?: continue
            scope.launch { runCatching { outbox.deliver(channel, entry.peer, entry.delivery) } }
        }
    }
}
