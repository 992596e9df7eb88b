/*
 * Connects a chat screen to a task runtime, keeping one observable ChatUi whose exchanges mirror
 * the stored turns of the open conversation plus at most one live exchange at liveIndex. Runtime
 * state arrives through onShown and, when following a run, is replayed into that live exchange;
 * user actions on queued follow-ups and steers go to TaskActions first and change the UI only when
 * accepted. switchTo, openPersonalTask and refresh reset liveIndex, rebuild exchanges from the
 * store and call follow when the conversation's run is active. In parallel mode, leaving a
 * conversation parks its live exchange and returning unparks it into follow.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Bridges the task runtime into chat: maps the shown task's state into the
 * exchange in view, and performs the actions the composer offers.
 */
class ChatViewModel(
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    internal val store: ConversationStore,
    private val screenOpen: StateFlow<Boolean>,
    internal val shownTask: StateFlow<Pair<String, TaskState>?>,
    private val activeConversations: StateFlow<List<String>>,
    private val runGoal: (String) -> String?,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val clock: () -> Long,
) {

    /**
     * Snapshot of a live exchange left behind on a switch; follow restores the exchange and both
     * flags from it instead of building a fresh exchange.
     */
    internal class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )

    /**
     * Cancelled before every switch or open, so it never runs against a newly shown conversation.
     */
    private var lingerJob: Job? = null
    /**
     * While this job is active, refresh does not follow and onShown does not ask actions.show to
     * switch back.
     */
    private var pendingStart: Job? = null
    /**
     * Both flags belong to the current live exchange: follow takes them from the Parked value, or
     * resets them to false.
     */
    private var pipClosed = false
    private var screenSeen = false

    /**
     * Steers not yet handed to [actions]; withdrawing one drops it here
     * instead of asking the runtime.
     */
    private val held = mutableListOf<SteerNote>()

    /**
     * Single source of UI state; ui is a read-only view of the same flow.
     */
    internal val _ui = MutableStateFlow(ChatUi())
    private val ui: StateFlow<ChatUi> = _ui

    /**
     * Conversations deleted this session: [onShown] ignores any state that
     * arrives for a conversation in the set.
     */
    internal val _deleted = MutableStateFlow<Set<String>>(emptySet())

    /** Index of the live exchange in the shown conversation, or -1 when none is live. */
    private var liveIndex = -1

    // ---- -----------------------オペレーション---------------------- ----

    fun cancelQueued(id: String): Boolean {
        // The queue entry is removed locally only after the runtime confirms the cancel, so a
        // refused cancel leaves the list unchanged.
        val conversationId = _ui.value.conversationId ?: return false
        if (!actions.cancelFollowUp(conversationId, id)) return false
        _ui.update { it.copy(queued = it.queued.filterNot { q -> q.id == id }) }
        return true
    }

    /** Moves a queued follow-up back into an empty composer; returns its text. */
    fun editQueued(id: String): String? {
        val ui = _ui.value
        // Only an empty composer is filled, so a draft, quote, attachment or import in progress is
        // never overwritten; otherwise the result is null.
        if (ui.input.isBlank() && ui.quote == null && ui.attachments.isEmpty() && !ui.importing) {
            val item = ui.queued.firstOrNull { it.id == id } ?: return null
            if (!editableSteer(item.text)) return null
            // Cancelling comes before the composer is filled, so the text is never both queued and
            // in the draft; a refused cancel leaves the composer untouched.
            if (!cancelQueued(id)) return null
            val parsed = QuoteMessage.parse(item.text)
            _ui.update { it.copy(input = parsed.words, quote = parsed.quote) }
            return parsed.words
        }
        return null
    }

    /** Withdraws a local steer of the live exchange that has not been consumed yet. */
    fun withdrawSteer(messageId: String): Boolean {
        val ui = _ui.value
        val id = ui.conversationId ?: return false
        // Only steers of the live exchange qualify; with liveIndex at -1, getOrNull yields null
        // and the call returns false.
        val note = ui.exchanges.getOrNull(liveIndex)?.steers
            ?.firstOrNull { it.id == messageId } ?: return false
        // Steers already consumed by the run, or coming from elsewhere, cannot be withdrawn.
        if (!note.state.unconsumed || note.remote) return false
        // A steer still held locally only needs dropping; the runtime is asked only when nothing
        // was removed from held.
        if (!held.removeAll { it.id == messageId } && !actions.withdrawSteer(id, messageId)) {
            return false
        }
        // The steer stays visible with state Withdrawn rather than disappearing, matched by id
        // across all exchanges.
        _ui.update { now ->
            now.copy(exchanges = now.exchanges.map { ex ->
                ex.copy(steers = ex.steers.map {
                    if (it.id == messageId) it.copy(state = SteerState.Withdrawn) else it
                })
            })
        }
        return true
    }

    /** Withdraws a steer and moves its text back into an empty composer; returns its text. */
    fun editSteer(messageId: String): String? {
        val ui = _ui.value
        if (ui.input.isBlank() && ui.quote == null && ui.attachments.isEmpty() && !ui.importing) {
            val note = ui.exchanges.getOrNull(liveIndex)?.steers
                ?.firstOrNull { it.id == messageId } ?: return null
            // editableSteer is checked first, so a steer whose text cannot go back into the
            // composer is never withdrawn.
            if (editableSteer(note.text) && withdrawSteer(messageId)) {
                val parsed = QuoteMessage.parse(note.text)
                _ui.update { it.copy(input = parsed.words, quote = parsed.quote) }
                return parsed.words
            }
            return null
        }
        return null
    }

    /**
     * State of the shown task. With no chat open, an active run opens its
     * conversation; a run of another conversation hands the display back to
     * the open one while that is still running.
     */
    internal fun onShown(conversationId: String, s: TaskState) {
        if (conversationId in _deleted.value) return
        val current = _ui.value.conversationId
        if (current == null) {
            // With no chat open, inactive states are ignored; only an active run opens its
            // conversation.
            if (!s.active()) return
            _ui.update { it.copy(conversationId = conversationId, exchanges = saved(conversationId)) }
        } else if (current != conversationId) {
            // State for another conversation never changes the display; if the open conversation's
            // live exchange is still active, the runtime is asked to show it again.
            val live = _ui.value.exchanges.getOrNull(liveIndex)
            if (live != null && live.status.active() && current in activeConversations.value) {
                if (pendingStart?.isActive != true) actions.show(current)
            }
            return
        }
        onState(s)
    }

    /**
     * Switches to another conversation. With parallel runs on, the draft is
     * kept and the live exchange parked; otherwise the conversation is opened.
     */
    fun switchTo(conversationId: String) {
        // parallel() is read only after refreshParallel, so the branch below uses the current
        // setting.
        refreshParallel()
        if (!parallel()) {
            openConversation(conversationId)
            return
        }
        if (conversationId == _ui.value.conversationId) {
            return
        }
        // The draft is saved and the linger job stopped before parkLive, so the parked exchange
        // and the draft belong to the conversation being left.
        cancelPendingSharedDraft()
        keepDraft()
        lingerJob?.cancel()

        if (conversationId != _ui.value.conversationId) {
            parkLive()
        }

        val past = saved(conversationId)
        // Reset because the rebuilt exchange list holds only stored turns; a stale index would
        // point at the wrong exchange.
        liveIndex = -1
        _ui.update { restoreDraft(it.rebuildForConversation(conversationId, past)) }

        markCurrent(CurrentChat.Open(conversationId))
        // Without an active run, any parked exchange is discarded and queued follow-ups are handed
        // to the runtime instead of following.
        if (conversationId !in activeConversations.value) {
            unpark(conversationId)
            actions.drainFollowUps(conversationId)
            return
        }
        follow(conversationId, unpark(conversationId))
    }

    /**
     * Opens a conversation from a fresh state, dropping any draft, and follows
     * its run if one is active.
     */
    fun openPersonalTask(conversationId: String) {
        refreshParallel()
        lingerJob?.cancel()
        // Unlike switchTo, the whole UI is replaced below, so the draft is dropped.
        if (conversationId != _ui.value.conversationId) parkLive()
        val past = saved(conversationId)
        liveIndex = -1
        // Start over for this conversation, with no takeover in progress.
        _ui.value = ChatUi(
            conversationId = conversationId,
            exchanges = past,
            takeoverStage = Takeover.Stage.None,
        )
        markCurrent(CurrentChat.Open(conversationId))

        // Any parked exchange for an inactive conversation is discarded.
        if (conversationId !in activeConversations.value) {
            unpark(conversationId)
            return
        }

        follow(conversationId, unpark(conversationId))
    }

    /**
     * Attaches the chat to the run of [conversationId]: appends a live exchange
     * (the parked one if given) when none is live, then replays the shown
     * task's state into it.
     */
    private fun follow(conversationId: String, p: Parked? = null) {
        // A live exchange already present is reused; only a missing one gets appended.
        val fresh = liveIndex < 0
        if (fresh) {
            val live = p?.exchange ?: Exchange(
                runGoal(conversationId) ?: "",
                emptyList(),
                ExchangeStatus.Working,
                true,
                stamp = clock(),
            )
            screenSeen = p?.screenSeen ?: false
            pipClosed = p?.pipClosed ?: false
            _ui.update {
                // liveIndex takes the size before the append, so it points at the new exchange:
                // with three stored exchanges it becomes 3.
                liveIndex = it.exchanges.size
                it.copy(
                    exchanges = it.exchanges + live,
                    composerMode = ComposerMode.Busy,
                    pip = gated(PipUi(true)),
                    followUpMode = if (it.attachments.isNotEmpty()) FollowUpMode.Queue
                    else if (draft(it).hasContent) it.followUpMode
                    else FollowUpMode.Steer,
                    // The goal now shows as the live exchange.
                    queued = it.queued.filterNot { q -> q.text == live.goal },
                )
            }
        }
        actions.show(conversationId)
        // Replay happens only when the shown task is this conversation's; otherwise the show
        // request above must take effect first.
        val shown = shownTask.value?.takeIf { it.first == conversationId } ?: return
        // An already-live exchange is not overwritten with the state of a run that is no longer
        // active.
        if (!fresh && !shown.second.active()) return
        // screenSeen only ever flips to true here, never back.
        if (!screenSeen && screenOpen.value) screenSeen = true
        _ui.update { it.copy(takeoverStage = takeoverStage.value) }
        // Files, activities and steers are replayed before the task state, so onState sees them
        // already applied.
        onSharedFiles(sharedFiles.value)
        onActivities(activities.value)
        onSteers(steers.value)
        onState(shown.second)
    }

    /**
     * Re-syncs the open conversation from storage and follows its run while
     * that is active; otherwise drains its queued follow-ups.
     */
    fun refresh() {
        refreshParallel()
        val id = _ui.value.conversationId ?: return
        syncSaved(id)

        if (id !in activeConversations.value) {
            actions.drainFollowUps(id)
            return
        }

        // A start still in progress will attach to the run itself, so following here is skipped.
        if (pendingStart?.isActive == true) return
        // Parked exchanges are used only in parallel mode; otherwise follow builds a fresh live
        // exchange.
        follow(id, if (parallel()) unpark(id) else null)
    }

    /** Stored turns of a conversation as exchanges with their files and run notes; empty if unreadable. */
    private fun saved(conversationId: String): List<Exchange> = runCatching {
            // Any failure reading the store yields an empty history; each record's turn is merged
            // with its files and the current run notes snapshot.
            store.records(conversationId)
        }.getOrDefault(emptyList()).map { (turn, files) ->
            withSummarizing(
                withNotes(
                    fromTurn(turn).copy(files = files),
                    notes = runNotes.value,
                )
            )
        }
}
