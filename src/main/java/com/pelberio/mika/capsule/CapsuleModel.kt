/*
 * Decides what the capsule shows from the current inputs. It remembers when each run finished, so
 * a finished run stays on the capsule for a short while (longer for a failure) before it drops
 * off, and [nextChangeAt] tells the controller when to ask again. Conversations the user
 * forgot are dropped at once. [onChange] is called when forgetting changes what is shown.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.ui.ScreenCopy

class CapsuleModel(private val onChange: () -> Unit) {
    private val finishedAt = HashMap<String, Long>()
    private val forgotten = HashSet<String>()
    private var runs: List<CapsuleRun> = emptyList()
    private var now = 0L

    /** When the view changes next without any new input, or null. */
    var nextChangeAt: Long? = null
        private set

    fun update(inputs: CapsuleInputs, now: Long): CapsuleView {
        this.now = now
        runs = inputs.runs.filter { it.conversationId !in forgotten }
        val keys = runs.map { it.key }.toSet()
        finishedAt.keys.retainAll(keys)
        runs.filter { it.finished }.forEach { finishedAt.getOrPut(it.key) { now } }
        val shown = cardRuns()
        nextChangeAt = shown.mapNotNull { r -> r.finishedAt?.let { it + keepMs(r.run) } }.minOrNull()
        if (inputs.mode == CapsuleMode.Off || !inputs.unlocked || inputs.mikaInForeground || !inputs.accessibility) {
            return CapsuleView.Hidden
        }
        if (shown.isEmpty()) {
            val idle = inputs.mode == CapsuleMode.Always || inputs.expanded || inputs.kept != null
            return if (idle) {
                CapsuleView.Shown(CapsuleKind.Idle, true, 0, 0, null, null, 0, 0, null, 0)
            } else CapsuleView.Hidden
        }
        val needing = shown.filter { it.run.needsUser }
        val lead = shown.firstOrNull { it.run.stage == com.pelberio.mika.takeover.Takeover.Stage.HandedOver }
            ?: needing.firstOrNull()
            ?: shown.firstOrNull { !it.run.finished }
            ?: shown.last()
        val run = lead.run
        val kind = when {
            run.stage == com.pelberio.mika.takeover.Takeover.Stage.HandedOver -> CapsuleKind.HandedOver
            run.needsUser -> CapsuleKind.NeedsYou
            run.state is TaskState.Failed || run.state is TaskState.Cancelled -> CapsuleKind.Failed
            run.finished -> CapsuleKind.Done
            else -> CapsuleKind.Working
        }
        val acts = run.exchange?.activities.orEmpty()
        return CapsuleView.Shown(
            kind = kind,
            pill = kind == CapsuleKind.Working && shown.size == 1 && acts.isEmpty(),
            count = shown.size,
            needCount = needing.size,
            subtitle = subtitle(run),
            detail = acts.lastOrNull()?.label,
            done = acts.count { !it.failed },
            total = acts.size,
            runKey = run.key,
            taskKey = run.key.hashCode(),
        )
    }

    /** The runs the card shows: every run still going, and finished ones until they expire. */
    fun cardRuns(): List<CardRun> = runs.mapNotNull { r ->
        val at = finishedAt[r.key]
        if (at != null && now - at >= keepMs(r)) null else CardRun(r, at)
    }

    /** Drop everything shown for [conversationId]. */
    fun forget(conversationId: String) {
        if (forgotten.add(conversationId)) onChange()
    }

    private fun subtitle(run: CapsuleRun): String = when (val s = run.state) {
        is TaskState.WaitingTakeover -> s.message
        is TaskState.WaitingInput -> s.prompt
        is TaskState.Running -> s.narration ?: ScreenCopy.plain(run.goal)
        is TaskState.Succeeded -> ScreenCopy.plain(s.answer)
        is TaskState.Failed -> s.reason
        else -> ScreenCopy.plain(run.goal)
    }

    private fun keepMs(run: CapsuleRun): Long =
        if (run.state is TaskState.Succeeded) DONE_MS else FAILED_MS

    private companion object {
        const val DONE_MS = 8_000L
        const val FAILED_MS = 20_000L
    }
}
