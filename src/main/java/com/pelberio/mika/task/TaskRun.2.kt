/*
 * TaskRun tracks one agent run in a conversation as a set of Mirrored values: run id, shared
 * files, task state, takeover stage and steer notes. Steers from the user or a remote caller go
 * into the RunInbox, and each steer's SteerNote moves through Pending, Received, Next, Cancelled,
 * Withdrawn or Joined to match. Steer and file changes happen under the service's shownLock.
 * Remote steering and the shown state are read under publishLock. When the run finishes, end
 * records this run id as ended and sets the final state, and handoffUnconsumed cancels leftover
 * steers or passes them to the service as deferred messages.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.InputReceipt
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.takeover.Takeover
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// One run: the agent loop plus its steering inbox, confirmations, queueing and ending.
class TaskRun(
    private val conversationId: String,
    internal val service: TaskService,
    private val scope: CoroutineScope,
    internal val env: TaskEnvironment,
) {
    /**
     * Once true, steerRemote refuses new steers and shownState returns null; both read it under
     * publishLock.
     */
    internal var ended = false

    @Volatile
    private var loop: AgentLoop? = null

    /**
     * steerRemote accepts nothing while this is null.
     */
    private var mcpExternalId: String? = null

    /**
     * Decides whether a refused steer is cancelled or deferred, and is the default for
     * handoffUnconsumed.
     */
    @Volatile
    private var stopPressed = false

    internal val inbox = RunInbox()
    internal val _runId = Mirrored("")
    private val _sharedFiles = Mirrored(emptyList<SharedFile>())
    internal val _state = Mirrored<TaskState>(TaskState.Running(0, TaskService.PREPARING))
    internal val _takeoverStage = Mirrored(Takeover.Stage.None)
    private val _steers = Mirrored(emptyList<SteerNote>())
    private val state: StateFlow<TaskState> = _state.flow
    private val mirrored: List<Mirrored<out Any>> = listOf(_runId, _sharedFiles, _state, _takeoverStage, _steers)
    internal val publishLock = Any()

    @Volatile
    var usedGroups: List<String> = emptyList()
        private set

    internal val steerJoin = SteerJoin()

    // A steer the inbox refuses is cancelled if the user pressed stop, otherwise deferred as the next message.
    fun steer(text: String, messageId: String) {
        synchronized(service.taskState.shownLock) {
            // The note is added as Pending before the inbox is asked, so each of the three
            // branches below only has to move it to its final state.
            _steers.value = _steers.value + SteerNote(messageId, text, SteerState.Pending)
            if (inbox.steer(messageId, text) == InputReceipt.Accepted) {
                // The from-guard moves the note only if it is still Pending.
                markSteers(setOf(messageId), SteerState.Received, SteerState.Pending)
            } else if (stopPressed) {
                markSteers(setOf(messageId), SteerState.Cancelled)
            } else {
                markSteers(setOf(messageId), SteerState.Next)
                service.deferMessage(conversationId, text, messageId)
            }
        }
    }

    // Remote steers are only taken while both this run and its agent loop are still running;
    // returns the new steer's id, or null when it was not accepted.
    fun steerRemote(text: String): String? = synchronized(publishLock) {
        if (ended || stopPressed || mcpExternalId == null || _state.value !is TaskState.Running) {
            null
        } else if (loop?.state?.value?.let { it !is TaskState.Running } == true) {
            null
        } else {
            val id = UUID.randomUUID().toString()
            synchronized(service.taskState.shownLock) {
                // A refused remote steer is removed from the list rather than marked, so it leaves
                // no note behind.
                _steers.value = _steers.value + SteerNote(id, text, SteerState.Received, null, null, true)
                if (inbox.steerCurrent(id, text) != InputReceipt.Accepted) {
                    _steers.value = _steers.value.filterNot { it.id == id }
                    null
                } else {
                    id
                }
            }
        }
    }

    fun withdrawSteer(messageId: String): Boolean =
        synchronized(service.taskState.shownLock) {
            // Returns false, leaving the note unchanged, when the inbox no longer holds the steer.
            if (!inbox.withdrawSteer(messageId)) return false
            markSteers(setOf(messageId), SteerState.Withdrawn)
            true
        }

    // Leftover steers are cancelled when the run was cancelled or they only applied to this
    // task; the rest are deferred as the conversation's next messages.
    fun handoffUnconsumed(cancelled: Boolean = stopPressed) {
        val left = inbox.handoffUnconsumed()
        // For example, with cancelled false and two leftovers where only one is currentTaskOnly,
        // that one is cancelled and the other becomes Next and is deferred.
        val (discard, resume) = left.partition { cancelled || it.currentTaskOnly }
        markSteers(discard.map { it.messageId }.toSet(), SteerState.Cancelled)
        markSteers(resume.map { it.messageId }.toSet(), SteerState.Next)
        for (s in resume) service.deferMessage(conversationId, s.text, s.messageId)
    }

    fun joinedSteers(): List<String> = joined().map { it.text }
    /**
     * orEmpty turns a missing value into "", so these lists stay index-aligned with joinedSteers.
     */
    fun joinedInterrupted(): List<String> = joined().map { it.interrupted.orEmpty() }
    fun joinedFinished(): List<String> = joined().map { it.finished.orEmpty() }

    private fun joined(): List<SteerNote> = _steers.value.filter { it.state == SteerState.Joined }

    internal fun joinSteer(messageId: String) {
        synchronized(service.taskState.shownLock) {
            _steers.value = steerJoin.joined(_steers.value, messageId)
        }
    }

    // When `from` is given, only notes currently in that state are moved.
    private fun markSteers(ids: Set<String>, to: SteerState, from: SteerState? = null) {
        if (ids.isEmpty()) return
        synchronized(service.taskState.shownLock) {
            _steers.value = _steers.value.map {
                // For example, with from = Pending, a note already Received keeps its state.
                if (it.id in ids && (from == null || it.state == from)) it.copy(state = to) else it
            }
        }
    }

    // The choice only applies if it answers the confirmation currently waited on.
    fun confirm(choice: ConfirmChoice, key: Int?) {
        if (loop == null) return
        val waiting = _state.value as? TaskState.WaitingConfirmation ?: return
        // A missing key, or a key from an earlier request, is ignored, so an old notification
        // cannot answer a newer confirmation.
        if (key == null || key != ConfirmationNotifier.requestKey(waiting)) return
        // loop is read again inside the coroutine, and the safe call skips confirm if it has
        // become null.
        scope.launch { loop?.confirm(choice) }
    }

    fun end(end: TaskState) = synchronized(service.taskState.shownLock) {
        val taskState = service.taskState
        taskState._endedRunIds.value = taskState._endedRunIds.value + (conversationId to _runId.value)
        if (taskState.shownRun === this) {
            // _endedRunId is set only when this run is the one currently shown.
            taskState._endedRunId.value = _runId.value
        }
        setState(end)
    }

    fun queue(position: Int) {
        // The plural text counts the runs ahead of this one.
        setState(TaskState.Held(GateReason.queued(trPlural(R.plurals.queue_ahead, position))))
    }

    /**
     * Returns to the same Running(0, PREPARING) state that a new run starts with.
     */
    fun dequeue() { setState(TaskState.Running(0, TaskService.PREPARING)) }

    /**
     * The sandbox is built on first use and is scoped to this conversation.
     */
    private val sandbox by lazy { AndroidSandbox(conversationId) }

    fun addShared(f: SharedFile) {
        synchronized(service.taskState.shownLock) {
            _sharedFiles.value = _sharedFiles.value + f
        }
    }

    fun clearTakeoverStage() {
        _takeoverStage.value = Takeover.Stage.None
    }

    // An ended run no longer has a state to show.
    fun shownState(): TaskState? = synchronized(publishLock) {
        // Holding publishLock makes ended and the state be read as one pair.
        if (ended) null else _state.value
    }

    // A failure on the default models names the main provider if it was never tested.
    private fun withRetestHint(end: TaskState): TaskState {
        // The check is by identity, so only runs using the default model factory get the hint.
        if (end is TaskState.Failed && env.modelFactory === TaskEnvironment.defaultModelFactory) {
            return RetestHint.apply(end, ProviderStore.get(service).untestedMainProvider()) {
                tr(R.string.fail_model_untested, it)
            }
        }
        return end
    }
}
