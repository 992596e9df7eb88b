/*
 * Turns a stream of task states into a list of chat exchanges held in one ChatUi StateFlow. When
 * an active state arrives and no exchange is live, onState appends a new Working exchange and
 * records its index in liveIndex. It then reduces each state into that exchange and derives the
 * pip and composer mode from it. When the run ends, it stamps the run id, elapsed time and notes,
 * clears liveIndex, and after a success schedules the pip to hide. startOver resets all of this
 * tracking together, so the next run opens a fresh exchange.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When endedRunIds is given, ended run ids are looked up per conversation; otherwise the single
 * endedRunId value is used for every conversation.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val store: ConversationStore,
    private val appLabel: (String) -> String = { it },
    private val screenOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String?>,
    private val liveRunId: (String) -> String? = { null },
    private val endedRunIds: StateFlow<Map<String, String>>? = null,
    private val runGoal: (String) -> String? = { null },
    // Per-run notes, attached to an exchange once its run ends.
    private val runNotes: StateFlow<Map<String, RunNotes>> = MutableStateFlow(emptyMap()),
    // Files shared into the running task, attached to its exchange.
    private val sharedFiles: StateFlow<List<SharedFile>> = MutableStateFlow(emptyList()),
    private val toolLabels: ToolLabels = ToolLabels(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var draftStateChanged: Boolean = false    
    // Delayed job that hides the pip LINGER_MS after a success; startOver cancels it so it cannot
    // hide the pip of a new chat.
    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    private var pipClosed: Boolean = false
    // Records whether the screen was open at the moment a run's exchange was opened.
    private var screenSeen: Boolean = false

    // Every change goes through update, so each transformation reads and replaces the whole ChatUi
    // at once.
    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui
    // Conversations the user has deleted; renames and pins skip them.
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())

    // Index of the exchange the running task streams into, or -1 when none is live.
    private var liveIndex: Int = -1
    private val held = mutableListOf<SteerNote>()

        fun renameConversation(id: String, title: String) {
        // A deleted id is ignored, so a late rename cannot touch a removed conversation.
        if (id in _deleted.value) return
        // Best effort: a failed rename must not crash the UI.
        runCatching { store.rename(id, title) }
    }

        fun setPinned(id: String, pinned: Boolean) {
        if (id in _deleted.value) return
        // The pin is stamped with the injected clock, so tests can fix the time.
        runCatching { store.setPinned(id, pinned, clock()) }
    }

        /** Clears the chat back to a fresh conversation: drops any shared draft, the pending
     * start and held steer notes, unparks [id] and resets the live run tracking. */
    private fun startOver(id: String) {
        draftStateChanged = true
        cancelPendingSharedDraft()
        discardSharedDraft()
        lingerJob?.cancel()
        pendingStart?.cancel()
        pendingStart = null
        held.clear()
        unpark(id)
        // Reset so the next active state opens a new exchange instead of writing into an index of
        // the discarded list.
        liveIndex = -1
        screenSeen = false
        pipClosed = false
        // In parallel mode the fresh chat gets its own conversation id right away.
        val fresh = if (parallel()) store.newConversation() else null
        _ui.update {
            it.rebuildForConversation(fresh)
        }
        markCurrent(CurrentChat.Fresh)
    }

        /** True while the composer isn't idle. */
    fun busy(): Boolean = _ui.value.composer != ComposerMode.Idle

    // Uses the last activity with a non-blank target, formatted through where and appLabel; null
    // when no activity has a target.
    fun livePlace(ex: Exchange): String? = ex.activities.lastOrNull { !it.target.isNullOrBlank() }?.target?.let { where(it, appLabel) }

    /** The goal of the task the given conversation is running, or null when there isn't one. */
    fun runningGoal(conversationId: String): String? {
        return runGoal(conversationId)
    }

        /** Parallel mode can switch freely while tasks run. */
    fun canSwitch(): Boolean {
        return parallel() || !busy()
    }

    /** Feeds a task state into the live exchange, opening one when a task starts. */
    fun onState(s: TaskState) {
        // Inactive states (Idle or a finished state) that arrive while nothing is live are
        // dropped, so only an active state opens an exchange.
        if (liveIndex < 0) {
            if (!active(s)) return
            screenSeen = screenOpen.value
            pipClosed = false
            _ui.update {
                // Set to the list size before the append, so it points at the new exchange: with 3
                // exchanges, liveIndex becomes 3.
                liveIndex = it.exchanges.size
                // The goal may still be empty here; withGoal and fillGoal fill it in once runGoal
                // returns a non-empty value.
                val goal = it.conversationId?.let { id -> runGoal(id) } ?: ""
                val files = if (ownTask()) sharedFiles.value else emptyList()
                val exchanges = it.exchanges + Exchange(
                    goal,
                    emptyList(),
                    ExchangeStatus.Working,
                    true,
                    files = files,
                    startedAt = clock(),
                )
                // Attachments force Queue; a draft with content keeps the user's current mode; an
                // empty composer defaults to Steer.
                val mode = if (it.attachments.isNotEmpty()) {
                    FollowUpMode.Queue
                } else if (it.draft().hasContent) {
                    it.followUpMode
                } else {
                    FollowUpMode.Steer
                }
                // Queued entries whose text equals the goal are removed, so the task that just
                // started is not also listed as waiting.
                it.copy(
                    exchanges = exchanges,
                    followUpMode = mode,
                    queued = it.queued.filterNot { queued -> queued.text == goal },
                )
            }
        }
        _ui.update { ui ->
            val old = ui.exchanges[liveIndex]
            val reduced = reduce(withGoal(old, ui.conversationId), s, appLabel, toolLabels::label)
            // Comparing the old status with the reduced one makes this branch run once, on the
            // step where the run stops being active.
            val next = if (!active(reduced.status) && active(old.status)) {
                // The run just ended: stamp its run id and duration, and mark unconsumed steers as next.
                withSummarizing(
                    withNotes(
                        reduced.copy(
                            runId = endedRunFor(ui.conversationId),
                            elapsed = elapsedOf(old),
                            steers = reduced.steers.map { note ->
                                if (note.state.unconsumed) note.copy(state = SteerState.Next) else note
                            },
                        ),
                        runNotes.value,
                    ),
                )
            } else {
                val conversationId = ui.conversationId
                // The live run id is looked up only while the run is active and its id is still
                // unknown, so an id found earlier is kept.
                val live = if (active(reduced.status) && reduced.runId == null && conversationId != null) {
                    liveRunId(conversationId)
                } else {
                    null
                }
                if (live != null) reduced.copy(runId = live) else reduced
            }
            val exchanges = ui.exchanges.toMutableList()
            exchanges[liveIndex] = next
            ui.copy(
                exchanges = exchanges,
                pip = gated(pipFor(ui.pip, old.status, next)),
                composer = when {
                    // NeedsInput takes priority over the general active check, so a question to
                    // the user switches the composer to Answer rather than Busy.
                    next.status is ExchangeStatus.NeedsInput -> ComposerMode.Answer
                    active(next.status) -> ComposerMode.Busy
                    else -> ComposerMode.Idle
                },
            )
        }
        // Only Succeeded, Failed and Cancelled reach this branch; Idle is excluded so it never
        // ends a run.
        if (!active(s) && s != TaskState.Idle) {
            liveIndex = -1
            _ui.value.conversationId?.let { syncSaved(it) }
            if (s is TaskState.Succeeded) {
                lingerJob = scope.launch {
                    delay(LINGER_MS)
                    // Runs 3000 ms after a success and hides and collapses the pip, keeping the
                    // rest of its state.
                    _ui.update { it.copy(pip = it.pip.copy(visible = false, expanded = false)) }
                }
            }
        }
    }

    /** Fills in the live exchange's goal once the running task's goal is known. */
    fun fillGoal() {
        _ui.update { ui ->
            val ex = ui.exchanges.getOrNull(liveIndex) ?: return@update ui
            val filled = withGoal(ex, ui.conversationId)
            // The identity check relies on withGoal returning the same instance when nothing
            // changed, so an unchanged UI is handed back as is.
            if (filled !== ex) {
                val exchanges = ui.exchanges.toMutableList()
                exchanges[liveIndex] = filled
                ui.copy(exchanges = exchanges)
            } else {
                ui
            }
        }
    }

    private fun withGoal(ex: Exchange, conversationId: String?): Exchange {
        // Only an active exchange with an empty goal is filled; a known goal is never overwritten.
        if (ex.goal.isNotEmpty() || !active(ex.status)) return ex
        return conversationId
            ?.let { runGoal(it) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { ex.copy(goal = it) }
            ?: ex
    }

    // A startedAt of 0 means no start time and gives null; otherwise the result is clamped at 0,
    // e.g. start 10_000 and now 12_500 gives 2_500.
    private fun elapsedOf(ex: Exchange): Long? =
        ex.startedAt.takeIf { it > 0L }?.let { (clock() - it).coerceAtLeast(0L) }

    private fun endedRunFor(conversationId: String?): String? {
        val byConversation = endedRunIds ?: return endedRunId.value
        return if (conversationId == null) endedRunId.value else byConversation.value[conversationId]
    }

    // Done keeps a visible pip in Done mode; Failed and Cancelled reset it to the default PipUi;
    // every other status shows Running or NeedsYou.
    private fun pipFor(old: PipUi, before: ExchangeStatus, ex: Exchange): PipUi {
        val st = ex.status
        return when {
            st is ExchangeStatus.Done -> PipUi(true, PipMode.Done, false)
            st is ExchangeStatus.Failed || st is ExchangeStatus.Cancelled -> PipUi()
            else -> {
                val needs = needsUser(st)
                val takeover = st is ExchangeStatus.NeedsTakeover
                val wasTakeover = before is ExchangeStatus.NeedsTakeover
                // Expand when a takeover starts, collapse when it ends, otherwise keep the user's choice.
                val expanded = when {
                    takeover && !wasTakeover -> true
                    !takeover && wasTakeover -> false
                    else -> old.expanded
                }
                PipUi(true, if (needs) PipMode.NeedsYou else PipMode.Running, expanded)
            }
        }
    }

        companion object {
        /** How long the pip stays after a task succeeds before it hides. */
        const val LINGER_MS = 3_000L

        /**
         * Any state other than these four, including ones not listed here, counts as active.
         */
        private fun active(s: TaskState): Boolean = s != TaskState.Idle &&
            s !is TaskState.Succeeded &&
            s !is TaskState.Failed &&
            s != TaskState.Cancelled

                /** Whether an exchange is still running. */
        private fun active(s: ExchangeStatus): Boolean = s !is ExchangeStatus.Done &&
            s !is ExchangeStatus.Failed &&
            s !is ExchangeStatus.Cancelled

                /**
                 * These statuses make the pip show NeedsYou instead of Running.
                 */
                private fun needsUser(s: ExchangeStatus) = s is ExchangeStatus.NeedsTakeover ||
            s is ExchangeStatus.NeedsInput ||
            s is ExchangeStatus.Paused ||
            s is ExchangeStatus.NeedsConfirmation

                /**
                 * Works in three passes: state applies the task state, rows are built from that
                 * result, then actions are built from the stated activities.
                 */
                internal fun reduce(
            ex: Exchange,
            s: TaskState,
            appLabel: (String) -> String = { it },
            toolLabel: (String) -> String = { it },
        ): Exchange {
            val stated = state(ex, s, appLabel)
            val withRows = stated.copy(rows = rows(stated, toolLabel, appLabel))
            val reduced = withRows.copy(actions = actionsOf(stated.activities, appLabel, toolLabel))
            return reduced
        }
    }
}
