/*
 * Holds the chat screen's state in one flow and tracks which exchange has a live run. When the
 * open conversation changes while its run is still active, the live exchange is parked with its
 * screen flags, and a coroutine watches that conversation's run state to drop the entry once the
 * state turns null. Activity and steer updates are merged into the live exchange through atomic
 * updates on the flow. Memory notes are attached by run id and undone through the learning
 * actions. The parallel flag is re-read only while nothing runs.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.task.SteerNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Most injected flows are only read through their current value when a method runs; only the flow
 * returned by runState is collected, in parkLive.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val sharedDraftUri: (String) -> String?,
    private val actions: TaskActions?,
    private val appLabel: (String) -> String?,
    private val parallelFlag: () -> Boolean,
    private val shownTask: StateFlow<Pair<String, TaskState>?>,
    private val activeConversations: StateFlow<List<String>>,
    private val runState: (String) -> StateFlow<TaskState?>?,
    private val learning: LearningActions?,
    private val memoryItems: StateFlow<List<MemoryItem>>,
    private val toolLabels: ToolLabels,
    private val summarizing: StateFlow<Set<String>>,
    val deleted: StateFlow<Set<String>>,
    val branchCopy: StateFlow<BranchCopyResult>,
    val otherRunning: StateFlow<List<String>>,
) {
    private val _ui = MutableStateFlow(ChatUi())
    val ui = _ui.asStateFlow()
    /**
     * While this job is active, parkLive treats the open conversation as running even if it is not
     * yet in activeConversations.
     */
    private var pendingStart: Job? = null

    /**
     * Set by restoreDraftTexts so that saved drafts are applied at most once.
     */
    private var draftStateChanged = false
    private var parallelOn = false

    /** Index of the exchange whose run is live; negative when there is none. */
    private var liveIndex = -1

    private var screenSeen = false

    private var pipClosed = false

    /** The live exchange of a conversation whose run goes on while it is not shown. */
    internal class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false
    )

    /**
     * Both maps are keyed by conversation id, and parkedJobs holds the coroutine that clears the
     * matching parked entry.
     */
    internal val parked = mutableMapOf<String, Parked>()
    internal val parkedJobs = mutableMapOf<String, Job>()

    /** [saved] holds the open conversation's id first, then id/text pairs of drafts.
     * Applied only once. */
    internal fun restoreDraftTexts(saved: List<String>) {
        if (draftStateChanged || saved.isEmpty()) return
        draftStateChanged = true
        /**
         * For ["c1", "c2", "hi", "c3"], dropping the first id leaves the pairs [c2, hi] and [c3];
         * the one-item chunk is filtered out, so only c2 gets the text "hi".
         */
        saved.drop(1).chunked(2).filter { it.size == 2 }.forEach { (id, text) ->
            updateDraft(id) { it.copy(text = text) }
        }
        /**
         * An empty first entry means no conversation was open, and a saved id never replaces one
         * that is already open.
         */
        saved.first().ifEmpty { null }?.let { id ->
            if (_ui.value.conversationId == null) {
                _ui.value = restoreDraft(_ui.value.copy(
                    conversationId = id, exchanges = saved(id)))
                markCurrent(CurrentChat.Open(id))
            }
        }
    }

    /** Keeps the live exchange aside while its run is still going, and follows that run. */
    private fun parkLive() {
        val ui = _ui.value
        val id = ui.conversationId ?: return
        val live = ui.exchanges.getOrNull(liveIndex) ?: return
        if (!active(live.status)) return
        // Parks only when the conversation is listed as active or a start is still pending.
        if (id !in activeConversations.value && pendingStart?.isActive != true) return
        parked[id] = Parked(live, screenSeen, pipClosed)
        // Cancels any earlier watcher so that only one coroutine can clear this entry.
        parkedJobs.remove(id)?.cancel()
        // Without a run-state flow, the exchange stays parked and nothing watches it.
        val flow = runState(id) ?: return
        parkedJobs[id] = scope.launch {
            // Suspends until the run state becomes null, then clears both maps for this id.
            flow.first { it == null }
            parked.remove(id)
            parkedJobs.remove(id)
        }
    }

    /**
     * Cancels the watcher before taking the entry, so it cannot clear the entry after it is
     * returned; returns null if nothing was parked.
     */
    private fun unpark(id: String): Parked? {
        parkedJobs.remove(id)?.cancel()
        return parked.remove(id)
    }

    /** The flag is re-read only while nothing runs, so it never changes under a run. */
    private fun parallel(): Boolean {
        // Unlike refreshParallel, this also waits until no other conversation is active.
        if (liveIndex < 0 && activeConversations.value.isEmpty()) {
            parallelOn = parallelFlag()
        }
        return parallelOn
    }

    private fun refreshParallel() {
        if (liveIndex < 0) {
            parallelOn = parallelFlag()
        }
    }

    private fun sharedAttachments(draft: SharedDraft): List<PendingAttachment> {
        val image = draft.image
        val attachment = image?.let {
            // A throwing call, a null URI or an empty URI all produce no attachment, so the list
            // holds zero or one item.
            runCatching { sharedDraftUri(it.fileName) }.getOrNull()?.ifEmpty { null }
                ?.let { uri -> PendingAttachment(uri, image.name, image.size, true) }
        }
        return listOfNotNull(attachment)
    }

    private fun withSummarizing(ex: Exchange, set: Set<String> = summarizing.value): Exchange {
        // Only cancelled exchanges carry the summarizing flag; all others come back unchanged.
        val st = ex.status as? ExchangeStatus.Cancelled ?: return ex
        val runId = ex.runId
        val on = st.summary == null && runId != null && runId in set
        // Returns the same instance when the flag already matches, which avoids a needless copy.
        return if (st.summarizing == on) ex else ex.copy(status = st.copy(summarizing = on))
    }

    private fun onActivities(list: List<RunEvent.Activity>) {
        if (liveIndex < 0) return
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            // liveIndex can be stale after the exchanges change, so it is checked against the
            // current list.
            if (liveIndex in exchanges.indices) {
                val ex = exchanges[liveIndex].copy(activities = list)
                // Rows are built from the copy that already holds the new activities, which keeps
                // rows and actions in step with the list.
                exchanges[liveIndex] = ex.copy(
                    rows = rows(ex, toolLabels::label, appLabel),
                    actions = actionsOf(list, appLabel, toolLabels::label)
                )
            }
            ui.copy(exchanges = exchanges)
        }
    }

    /** Updates steer notes already shown and adds new ones to the live exchange. */
    private fun onSteers(list: List<SteerNote>) {
        val byId = list.associateBy { it.id }
        _ui.update { ui ->
            val shown = ui.exchanges.flatMap { ex -> ex.steers.map { it.id } }.toSet()
            val added = list.filter { it.id !in shown }
            ui.copy(exchanges = ui.exchanges.mapIndexed { i, ex ->
                val updated = if (ex.steers.none { it.id in byId }) ex else ex.copy(
                    steers = ex.steers.map { n ->
                        byId[n.id]?.let {
                            // A null interrupted or finished value from the update keeps the value
                            // that was already shown.
                            n.copy(
                                state = it.state,
                                interrupted = it.interrupted ?: n.interrupted,
                                finished = it.finished ?: n.finished
                            )
                        } ?: n
                    }
                )
                // New notes are appended only to the live exchange while its status is active;
                // otherwise they are not added in this update.
                if (i == liveIndex && added.isNotEmpty() && active(ex.status)) {
                    updated.copy(steers = updated.steers + added)
                } else {
                    updated
                }
            })
        }
    }

    /**
     * Without parallel mode this is always true; with it, it is true only when the shown task
     * belongs to the open conversation.
     */
    private fun ownTask(): Boolean =
        !parallel() || shownTask.value?.first == _ui.value.conversationId

    private fun withNotes(ex: Exchange, notes: Map<String, RunNotes>): Exchange {
        // An exchange with no run id, or with no notes for that run, is returned unchanged.
        val n = ex.runId?.let { notes[it] } ?: return ex
        return ex.copy(memoryNotes = n.memoryNotes, usedMemory = n.usedMemory, skillNotes = n.skillNotes)
    }

    fun noteText(note: MemoryNote): String =
        note.text(memoryItems.value.firstOrNull { it.id == note.memoryId })

    /** Removes the note when the undo succeeds; otherwise only drops its undo token. */
    fun undoNote(runId: String, note: MemoryNote) {
        // A note without an undo token cannot be undone, so nothing happens.
        val token = note.undoToken ?: return
        scope.launch {
            // When there are no learning actions, this counts as a failed undo.
            val ok = learning?.undo(token) ?: false
            editNotes(runId) { ex ->
                ex.copy(memoryNotes = if (ok) {
                    ex.memoryNotes - note
                } else {
                    // On failure the token is cleared, so the same undo is not offered again.
                    ex.memoryNotes.map { if (it == note) it.copy(undoToken = null) else it }
                })
            }
        }
    }
}
