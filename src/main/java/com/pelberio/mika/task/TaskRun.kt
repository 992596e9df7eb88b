/*
 * Holds one agent run for a conversation and keeps its outputs in Mirrored values, each pairing a
 * local flow with a flow on the service's shared task state. show() copies all of them out under
 * the shared lock, so the service then displays this run. Controls from the UI go to whichever
 * part exists at the time: the Takeover, the loop's inbox or the gate. A cancel that arrives
 * before any loop exists is remembered and applied when job is assigned. Answers travel through
 * the RunInbox, and only an Accepted receipt counts as delivered.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.display.PipInput
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.InputReceipt
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.McpConnections
import com.pelberio.mika.takeover.Takeover
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every instance gets a fresh random key, which cancel() passes as the RunId when stopping child
 * agents; slot and parallel default to 0 and false.
 */
class TaskRun(
    /** the conversation this run belongs to. */
    val conversationId: String,
    val goal: String,
    private val service: TaskService,
    /** the coroutine scope the run launches into. */
    private val scope: CoroutineScope,
    val slot: Int = 0,
    val parallel: Boolean = false,
) {

    private companion object {
        const val A11Y_WAIT_MS = 5000L
        const val DISPLAY_RETRY_MS = 1000L
        const val FOREGROUND_GAP_MS = 300L
        const val SHELL_WAIT_MS = 15000L
        const val TAG = "MikaTask"
        const val WEB_FRAME_MS = 500L

        /**
         * These are getters rather than stored values, so tr runs on every read and nothing is
         * fixed when the class loads.
         */
        val WAITING_DISPLAY: String get() = tr(R.string.task_waiting_display)
        val NO_PHONE_HELPER: String get() = tr(R.string.task_no_phone_helper)
        val NO_PHONE_HELPER_USB: String get() = tr(R.string.task_no_phone_helper_usb)
    }

    internal var provenance =
        com.pelberio.mika.core.run.RunProvenance()

    private val env = TaskEnvironment.of(service)

    private val session = com.pelberio.mika.core.model.ModelSession.of(conversationId)
    private val phoneServices = com.pelberio.mika.cap.phone.PhoneServices.of(service)
    private val memoryRuntime = com.pelberio.mika.memory.MemoryRuntime.of(service)
    private val routeStore = com.pelberio.mika.replay.FileRouteStore.shared(service)
    private val recovery = TaskRecovery.of(service)

    val key = UUID.randomUUID().toString()

    private val inbox = com.pelberio.mika.core.run.RunInbox()

    private val _runId = Mirrored(null as String?, service.taskState._runId)

    private val _sharedFiles = Mirrored(emptyList<SharedFile>(), service.taskState._sharedFiles)

    /**
     * Starts as Running(0, PREPARING) so observers have a state before any loop has been created.
     */
    private val _state = Mirrored<TaskState>(
        TaskState.Running(0, TaskService.PREPARING),
        service.taskState._state,
    )

    /**
     * Pairs the state with conversationId so readers of the service's shownTask flow can tell
     * which conversation a state belongs to; setState updates both fields under shownLock.
     */
    private val _tagged = Mirrored(
        conversationId to _state.value,
        service.taskState._shownTask,
    )
    private val _takeoverStage = Mirrored<Takeover.Stage>(Takeover.Stage.None, service.taskState._takeoverStage)

    private val _frames = Mirrored(null as android.graphics.Bitmap?, service.taskState._frames)
    /**
     * A plain flow rather than Mirrored, so it is not in the mirrored list and show() never copies
     * it to the service.
     */
    private val _phoneFrames = MutableStateFlow<android.graphics.Bitmap?>(null)
    private val _activities = Mirrored(emptyList<RunEvent.Activity>(), service.taskState._activities)
    /**
     * Guarded by publishLock; logView reads it only while holding that lock.
     */
    private val activityLog = ArrayList<RunEvent.Activity>()

    private val _steers = Mirrored(emptyList<SteerNote>(), service.taskState._steers)
    /** -1 while no agent display is set. */
    private val _displayId = Mirrored(-1, env.agentDisplayId)
    private val _pipInput = Mirrored(null as PipInput?, service.taskState._pipInput)

    private val _appShown = Mirrored(false, env.agentAppShown)

    private val _webOpen = Mirrored(false, env.webScreenOpen)

    val state: StateFlow<TaskState> = _state.flow
    val runId: StateFlow<String?> = _runId.flow
    val sharedFiles: StateFlow<List<SharedFile>> = _sharedFiles.flow
    val takeoverStage: StateFlow<Takeover.Stage> = _takeoverStage.flow
    val frames: StateFlow<Bitmap?> = _frames.flow
    val phoneFrames: StateFlow<Bitmap?> = _phoneFrames.asStateFlow()
    val activities: StateFlow<List<RunEvent.Activity>> = _activities.flow
    val displayId: StateFlow<Int> = _displayId.flow
    val pipInput: StateFlow<PipInput?> = _pipInput.flow
    val webOpen: StateFlow<Boolean> = _webOpen.flow
    val steers: StateFlow<List<SteerNote>> = _steers.flow

    // every mirrored flow, copied out to the service when this run is shown
    private val mirrored: List<Mirrored<out Any?>> = listOf(
        _runId, _sharedFiles, _tagged, _state, _takeoverStage, _frames,
        _displayId, _pipInput, _appShown, _webOpen, _activities, _steers,
    )

    private val publishLock = Any()

    @Volatile
    private var wakeHandoff: WakeLockPort? = null

    @Volatile private var kit: LearnKit? = null

    @Volatile private var loop: AgentLoop? = null
    @Volatile private var gate: TaskGate? = null
    @Volatile private var children: com.pelberio.mika.core.child.ChildAgentRunner? = null

    @Volatile
    private var phone: PhoneSide? = null
    @Volatile private var sideScope: CoroutineScope? = null
    @Volatile private var handoverRef: com.pelberio.mika.takeover.Takeover? = null

    @Volatile private var awake: KeepAwake? = null
    @Volatile private var mcpConnections: McpConnections? = null
    /**
     * Set only by cancel() when neither a takeover nor a loop exists yet; the job setter reads it.
     */
    @Volatile private var cancelRequested = false
    @Volatile private var stopPressed = false

    @Volatile
    var takeover: Takeover? = null
        private set

    @Volatile
    internal var resultReadyAtMs = 0L
        private set

    @Volatile
    var shellDied = false
        internal set

    @Volatile
    var job: Job? = null
        /**
         * cancel() only ever sets cancelRequested to true, so every non-null job assigned after
         * such a cancel is cancelled, while assigning null does nothing.
         */
        internal set(v) {
            field = v
            // a cancel that came before the job was set takes effect now
            if (cancelRequested && v != null) v.cancel()
        }

    internal var triggerWindowKey: String? = null
    internal var mcpExternalId: String? = null
    internal var triggerActionGoal: String? = null
    internal var triggerCondition: String? = null

    /**
     * True whenever a trigger action goal is set, whatever triggerCondition holds.
     */
    internal val conditionCheck: Boolean get() = triggerActionGoal != null

    /**
     * Returns an empty list while mcpConnections is null; otherwise it returns a new list holding
     * its connections.
     */
    private fun mcpEndpoints(): List<McpConnection> = buildList {
        mcpConnections?.let { addAll(it.connections) }
    }

    internal var triggerThreadId: String? = null

    /**
     * Holding shownLock stops setState from running between marking this run as shown and copying
     * its values out, so the service never shows one run with another run's state.
     */
    fun show() {
        synchronized(service.taskState.shownLock) {
            service.taskState.shownRun = this
            for (mirrored in mirrored) mirrored.copyOut()
        }
    }

    private var ended = false

    // a live view of the last entries of the activity log
    private fun logView(last: Int): List<RunEvent.Activity> = object : AbstractList<RunEvent.Activity>() {
        // Capped at the log length, so last = 3 with 5 entries gives 3, and with 2 entries gives
        // 2.
        override val size: Int
            get() = synchronized(publishLock) { minOf(last, activityLog.size) }

        override fun get(index: Int): RunEvent.Activity = synchronized(publishLock) {
            // Indexes from the end: with 5 entries and last = 3, index 0 maps to 5 - 3 + 0 = 2,
            // the oldest of the last three. Both size and get are recomputed on every call, so the
            // view moves as the log grows.
            activityLog[activityLog.size - minOf(last, activityLog.size) + index]
        }
    }

    @Volatile
    var muteFailedFor: String? = null
        private set

    /**
     * Created on first access; its callback records the bind in muteFailedFor.
     */
    private val sandbox by lazy {
        AndroidSandbox(
            service,
            SandboxState.get(service),
        ) { forBind -> muteFailedFor = forBind }
    }

    internal var channelPeer: ChannelPeer? = null

    internal var channelMessageId: String? = null

    /**
     * Null whenever no loop exists.
     */
    val activeAsk: Delivery.Ask? get() = loop?.activeAsk

    private fun setState(s: TaskState) {
        synchronized(service.taskState.shownLock) {
            _tagged.value = conversationId to s
            _state.value = s
        }
    }

    @Volatile
    private var usedGroups: List<String> = emptyList()

    private val steerJoin = SteerJoin()

    private val liveEvents = object {}

    /**
     * stopPressed and child cancellation come first, in every case. A Takeover cancel is launched
     * because it suspends. If there is no takeover, the loop is stopped through its inbox. If
     * there is neither, the flag covers a job that is assigned later.
     */
    fun cancel() {
        stopPressed = true
        children?.cancelAll(com.pelberio.mika.core.run.RunId(key))
        val r = loop
        val t = takeover
        if (t != null) {
            scope.launch { t.cancel() }
        } else if (r != null) {
            inbox.cancel()
        } else {
            // no loop yet: remember the cancel for a job set later
            cancelRequested = true
            job?.cancel()
        }
    }

    /**
     * Returns false with no loop; otherwise the loop decides whether an input with that askId was
     * cancelled.
     */
    fun cancelAsk(askId: String): Boolean {
        val r = loop ?: return false
        return r.cancelInput(askId)
    }

    /**
     * The flag is read before g.resume(), so its value from before resuming decides whether the
     * loop's current Running state is published again.
     */
    fun resume() {
        val g = gate ?: return
        val wasOnPage = g.userOnPagePending
        g.resume()
        if (wasOnPage) loop?.state?.value?.let { if (it is TaskState.Running) publish(it) }
    }

    // ---- takeover. every control here is forwarded to the Takeover ----

    fun takeOver(waitKey: Int?) { takeover?.let { scope.launch { it.takeOver(waitKey) } } }

    /**
     * Each of these does nothing when no Takeover is set, and returns at once because the call
     * runs in a coroutine on scope.
     */
    fun handBack(waitKey: Int?) { takeover?.let { scope.launch { it.handBack(waitKey) } } }

    fun finishedMyself(waitKey: Int?) { takeover?.let { scope.launch { it.finishedMyself(waitKey) } } }

    fun skip(waitKey: Int?) { takeover?.let { scope.launch { it.skip(waitKey) } } }

    fun putAside(waitKey: Int?) { takeover?.let { scope.launch { it.putAside(waitKey) } } }

    /**
     * Runs on the IO dispatcher, and the first call also builds the sandbox.
     */
    fun unmute() {
        scope.launch(Dispatchers.IO) { sandbox.unmute() }
    }

    /**
     * With no loop the call returns without invoking tooLate. If the state is not WaitingInput,
     * tooLate runs synchronously. Otherwise the answer is sent with a null askId, and tooLate runs
     * later in the coroutine unless the inbox accepts it.
     */
    fun answer(text: String, tooLate: () -> Unit) {
        if (loop == null) return
        if (_state.value is TaskState.WaitingInput) {
            scope.launch {
                if (inbox.send(RunInput.Answer(text, null)) != InputReceipt.Accepted) tooLate()
            }
        } else {
            tooLate()
        }
    }

    /**
     * Checks neither loop nor state; the inbox receipt alone decides the result.
     */
    suspend fun answerFromChannel(text: String, askId: String?): Boolean =
        inbox.send(RunInput.Answer(text, askId)) == InputReceipt.Accepted
}
