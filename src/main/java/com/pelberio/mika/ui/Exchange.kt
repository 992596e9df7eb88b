/*
 * One turn of the chat as the screen shows it: the user's goal, the step rows and recorded actions
 * of its run, its status, the steers sent during it, the notes it left, and the files and kept page
 * it produced. ChatViewModel builds it from task states and rebuilds it from saved turns.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.task.SteerNote

data class Exchange(
    val goal: String,
    val steps: List<StepRow>,
    val status: ExchangeStatus,
    /** True while the exchange is tracked in memory rather than rebuilt from a saved turn. */
    val live: Boolean,
    val runId: String? = null,
    val activities: List<RunEvent.Activity> = emptyList(),
    /** Recorded actions grouped by step. */
    val actions: Map<Int, List<StepAction>> = emptyMap(),
    /** What the model said per step. */
    val notes: Map<Int, String> = emptyMap(),
    /** The current status line; empty while nothing is said. */
    val statusLine: String = "",
    /** True while the run has shown nothing yet and waits for the model. */
    val waiting: Boolean = false,
    /** The answer streamed so far. */
    val preview: String? = null,
    /** A note shown on the card, e.g. waiting for the previous task. */
    val notice: String? = null,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
    val steers: List<SteerNote> = emptyList(),
    val files: List<SharedFile> = emptyList(),
    val keptPage: String? = null,
    val keptPageClosed: String? = null,
    /** Wall-clock start in millis; 0 when unknown. */
    val startedAt: Long = 0L,
    val elapsedMs: Long? = null,
)

/** The state of an exchange's run as the chat shows it. */
sealed interface ExchangeStatus {
    /** Whether the run is still going: anything but Done, Failed or Cancelled. */
    fun active(): Boolean = this !is Done && this !is Failed && this !is Cancelled

    data object Working : ExchangeStatus
    data object WaitingUnlock : ExchangeStatus
    data class Queued(val why: String) : ExchangeStatus
    data class Paused(val why: String, val resumable: Boolean) : ExchangeStatus
    data class NeedsTakeover(
        val reason: String,
        val message: String,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : ExchangeStatus
    data class NeedsInput(val prompt: String, val options: List<String>? = null) : ExchangeStatus
    data class NeedsConfirmation(val title: String, val detail: String, val key: Int) : ExchangeStatus
    data class Done(
        val answer: String,
        val evidence: String? = null,
        val verified: Boolean = true,
        val note: String? = null,
        val unconfirmed: List<String> = emptyList(),
        val reviewed: Boolean = false,
    ) : ExchangeStatus
    data class Failed(val reason: String) : ExchangeStatus
    /** [summary] is the stop summary of a saved turn; [summarizing] while one is being written. */
    data class Cancelled(val summary: String? = null, val summarizing: Boolean = false) : ExchangeStatus
}

/** Whether [status] is still running. */
internal fun isActive(status: ExchangeStatus): Boolean = status.active()
