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
import kotlinx.coroutines.cancel
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.settings.ProviderStore
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.PhoneUnavailable
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.shell.AccessibilityRepair
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.ui.StatusCopy
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.pelberio.mika.cap.phone.a11y.AppCopyReader
import com.pelberio.mika.cap.web.LazyWebPort
import com.pelberio.mika.core.action.OutwardPacing
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.agent.StopSummary
import com.pelberio.mika.core.agent.SystemPrompt
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.assembly.toolDispatcher
import com.pelberio.mika.core.cap.web.PagePacing
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.RunApproval
import com.pelberio.mika.ui.ToolLabels
import kotlin.random.Random
import kotlinx.coroutines.withContext
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.JudgedOutcome
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.OutcomeJudge
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.memory.MemoryRuntime
import android.hardware.display.DisplayManager
import android.view.Display
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.agent.RunProgress
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.knowledge.KnowledgeStore
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.TaskMemoryRecorder
import com.pelberio.mika.core.memory.UserUtterances
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.MemorySwitches
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.record.RunHandle

/**
 * Every instance gets a fresh random key, which cancel() passes as the RunId when stopping child
 * agents; slot and parallel default to 0 and false.
 */
class TaskRun(
    /** the conversation this run belongs to. */
    val conversationId: String,
    val goal: String,
    internal val service: TaskService,
    /** the coroutine scope the run launches into. */
    internal val scope: CoroutineScope,
    val slot: Int = 0,
    val parallel: Boolean = false,
) {

    internal companion object {
        /** False when there is no access guard yet or it denies the app. */
        internal suspend fun previewAllowed(accessGuard: Ref.ObjectRef<AppAccessScreenPort?>): Boolean {
            // With no guard yet, this returns false without checking anything.
            val guard = accessGuard.element ?: return false
            return try {
                guard.checkAppAccess()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (denied: AppAccessDenied) {
                false
            }
        }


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

    internal val env = TaskEnvironment.of(service)

    internal val session = com.pelberio.mika.core.model.ModelSession.of(conversationId)
    internal val phoneServices = com.pelberio.mika.cap.phone.PhoneServices.of(service)
    internal val memoryRuntime = com.pelberio.mika.memory.MemoryRuntime.of(service)
    internal val routeStore = com.pelberio.mika.replay.FileRouteStore.shared(service)
    internal val recovery = TaskRecovery.of(service)

    val key = UUID.randomUUID().toString()

    internal val inbox = com.pelberio.mika.core.run.RunInbox()

    internal val _runId = Mirrored(null as String?, service.taskState._runId)

    internal val _sharedFiles = Mirrored(emptyList<SharedFile>(), service.taskState._sharedFiles)

    /**
     * Starts as Running(0, PREPARING) so observers have a state before any loop has been created.
     */
    internal val _state = Mirrored<TaskState>(
        TaskState.Running(0, TaskService.PREPARING),
        service.taskState._state,
    )

    /**
     * Pairs the state with conversationId so readers of the service's shownTask flow can tell
     * which conversation a state belongs to; setState updates both fields under shownLock.
     */
    internal val _tagged = Mirrored(
        conversationId to _state.value,
        service.taskState._shownTask,
    )
    internal val _takeoverStage = Mirrored<Takeover.Stage>(Takeover.Stage.None, service.taskState._takeoverStage)

    internal val _frames = Mirrored(null as android.graphics.Bitmap?, service.taskState._frames)
    /**
     * A plain flow rather than Mirrored, so it is not in the mirrored list and show() never copies
     * it to the service.
     */
    internal val _phoneFrames = MutableStateFlow<android.graphics.Bitmap?>(null)
    internal val _activities = Mirrored(emptyList<RunEvent.Activity>(), service.taskState._activities)
    /**
     * Guarded by its own monitor, which the adds take too; logView reads it only while holding it.
     */
    internal val activityLog = ArrayList<RunEvent.Activity>()

    internal val _steers = Mirrored(emptyList<SteerNote>(), service.taskState._steers)
    /** -1 while no agent display is set. */
    internal val _displayId = Mirrored(-1, env.agentDisplayId)
    internal val _pipInput = Mirrored(null as PipInput?, service.taskState._pipInput)

    internal val _appShown = Mirrored(false, env.agentAppShown)

    internal val _webOpen = Mirrored(false, env.webScreenOpen)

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
    internal val mirrored: List<Mirrored<out Any?>> = listOf(
        _runId, _sharedFiles, _tagged, _state, _takeoverStage, _frames,
        _displayId, _pipInput, _appShown, _webOpen, _activities, _steers,
    )

    internal val publishLock = Any()

    @Volatile
    internal var wakeHandoff: WakeLockPort? = null

    @Volatile internal var kit: LearnKit? = null

    @Volatile internal var loop: AgentLoop? = null
    @Volatile internal var gate: TaskGate? = null
    @Volatile internal var children: com.pelberio.mika.core.child.ChildAgentRunner? = null

    @Volatile
    internal var phone: PhoneSide? = null
    @Volatile internal var sideScope: CoroutineScope? = null
    @Volatile internal var handoverRef: com.pelberio.mika.takeover.Takeover? = null

    @Volatile internal var awake: KeepAwake? = null
    @Volatile internal var mcpConnections: McpConnections? = null
    /**
     * Set only by cancel() when neither a takeover nor a loop exists yet; the job setter reads it.
     */
    @Volatile internal var cancelRequested = false
    @Volatile internal var stopPressed = false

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
    internal fun mcpEndpoints(): List<McpConnection> = buildList {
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

    internal var ended = false

    // a live view of the last entries of the activity log
    internal fun logView(last: Int): List<RunEvent.Activity> = object : AbstractList<RunEvent.Activity>() {
        // Capped at the log length, so last = 3 with 5 entries gives 3, and with 2 entries gives
        // 2.
        override val size: Int
            get() = synchronized(activityLog) { minOf(last, activityLog.size) }

        override fun get(index: Int): RunEvent.Activity = synchronized(activityLog) {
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
     * Created on first access.
     */
    internal val sandbox by lazy {
        AndroidSandbox(
            service,
            SandboxState.get(service),
        )
    }

    internal var channelPeer: ChannelPeer? = null

    internal var channelMessageId: String? = null

    /**
     * Null whenever no loop exists.
     */
    val activeAsk: Delivery.Ask? get() = loop?.activeAsk

    internal fun setState(s: TaskState) {
        synchronized(service.taskState.shownLock) {
            _tagged.value = conversationId to s
            _state.value = s
        }
    }

    @Volatile
    internal var usedGroups: List<String> = emptyList()

    internal val steerJoin = SteerJoin()

    internal val liveEvents = object {}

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
     * Runs on the IO dispatcher: gives the app the agent works on its sound back.
     */
    fun unmute() {
        scope.launch(Dispatchers.IO) { phone?.let { p -> p.screen.target.value?.let { p.audio.unmute(it.packageName, copyUser(it.userId)) } } }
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

    // A steer the inbox refuses is cancelled if the user pressed stop, otherwise deferred as the next message.
    fun steer(text: String, messageId: String = UUID.randomUUID().toString()) {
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

    internal fun joined(): List<SteerNote> = _steers.value.filter { it.state == SteerState.Joined }

    internal fun joinSteer(messageId: String?) {
        synchronized(service.taskState.shownLock) {
            _steers.value = steerJoin.joined(_steers.value, messageId)
        }
    }

    // When `from` is given, only notes currently in that state are moved.
    internal fun markSteers(ids: Set<String>, to: SteerState, from: SteerState? = null) {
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
    internal fun withRetestHint(end: TaskState): TaskState {
        // The check is by identity, so only runs using the default model factory get the hint.
        if (end is TaskState.Failed && env.modelFactory === TaskEnvironment.defaultModelFactory) {
            return RetestHint.apply(end, ProviderStore.get(service).untestedMainProvider()) {
                tr(R.string.fail_model_untested, it)
            }
        }
        return end
    }

    /** Brings up the phone side: the helper shell, accessibility, the agent display
     *  and the audio mute, and hands back the screen the agent works on. */
    internal suspend fun connectPhone(
        connection: Ref.ObjectRef<ShellBinding?>,
        shellDeath: Ref.ObjectRef<IBinder.DeathRecipient?>,
        shellBinder: Ref.ObjectRef<IBinder?>,
        side: CoroutineScope,
        metrics: DisplayMetrics,
        appAccess: AppAccessStore,
        states: DeviceStateWatcher,
        shellUp: MutableStateFlow<Boolean>,
        resources: ResourceScope,
        dispatcher: Ref.ObjectRef<ToolDispatcher?>,
        accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
        mute: Ref.ObjectRef<AudioMute?>,
        pace: OperatingPace,
        skills: GuideCatalog,
    ): AndroidScreen {
        // Anything below Android S fails at once with the too-old message, before any shell is
        // acquired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) throw PhoneUnavailable(TaskService.TOO_OLD)
        // A binding from an earlier attempt is reused. A new one is stored straight away, so the
        // caller can still release it if a later step throws.
        val conn = connection.element ?: phoneServices.sharedShell.acquire().also { connection.element = it }
        // The wait for the shell is capped at 15 seconds. On timeout the setup prompt is
        // requested, and the error text depends on whether restarting the helper needs a USB
        // command.
        val shell = withTimeoutOrNull(15000L) { conn.awaitShell() }
        if (shell == null) {
            phoneServices.setupPrompt.request()
            throw PhoneUnavailable(
                if (phoneServices.shellControl.restart == HelperRestart.UsbCommand)
                    NO_PHONE_HELPER_USB else NO_PHONE_HELPER,
            )
        }
        // The accessibility service gets up to 5 seconds. The failure message differs depending on
        // whether accessibility is currently enabled.
        val a11y = AccessibilityRepair.awaitService(
            ScreenAccessibility.instance, phoneServices.recovery.accessibilityRepair.phase,
            5000L,
        ) ?: throw PhoneUnavailable(StatusCopy.accessibilityUnavailable(phoneServices.recovery.accessibility.value.enabled))
        recovery.beginRun(shell, key)
        // If the helper process dies, stop the running loop, or the whole job when there is none.
        val recipient = IBinder.DeathRecipient {
            shellDied = true
            val running = loop
            if (running != null) {
                running.cancel()
            } else {
                job?.cancel()
            }
        }
        // The recipient and binder are stored in the refs so the caller can unlink the recipient
        // later.
        shell.asBinder().linkToDeath(recipient, 0)
        shellDeath.element = recipient
        shellBinder.element = shell.asBinder()
        // Warm-up runs in the side scope, so this method does not wait for it. shellUp takes
        // whatever awaitWarm reports.
        side.launch {
            shellUp.value = conn.awaitWarm()
        }
        // The agent display is opened only when first needed, while its size is taken from the
        // metrics up front.
        val disp = LazyDisplay(metrics.widthPixels, metrics.heightPixels) {
            connectPhoneAgentDisplay(resources, shell, metrics, side, dispatcher, accessGuard, appAccess)
        }
        // The mute comes from recovery and is also stored in the ref, so the caller can reach it
        // apart from the app muter built on top of it.
        val audio = recovery.audioMute(shell, key)
        mute.element = audio
        val audioMute = appMuter(shell, audio)
        val clip = service.clipLock
        val caps = AndroidScreen(a11y, shell, disp, { held: Boolean ->
            recovery.markClipHeld(held)
        }, clip, parallel, { pkg: String ->
            service.reservePackage(pkg, key, stillUsed(shell, pkg, null))
        }, { pkg: String, user: Int ->
            service.reservePackage(claimKey(pkg, user), key, stillUsed(shell, pkg, user))
        }, { original: String, ours: String ->
            recovery.saveClip(original, ours)
        }, { handoverRef?.handedOver == true }, null, { given: String? ->
            // An app's own pace from the guides wins over the default typing pace.
            pace.typing(PlacePace.of(given?.let { skills.appPace(it) }))
        }, audioMute::muteApp, audioMute::restoreApp, appAccess,
            { pkg: String, user: Int? -> service.packageFree(claimKey(pkg, user), key, stillUsed(shell, pkg, user)) },
            { pkg, user, title, detail -> confirmAppOpen(pkg, user, title, detail) })
        // The phone side is published to the field before watchTarget receives it.
        val phoneSide = PhoneSide(shell, a11y, caps, disp, audioMute)
        phone = phoneSide
        watchTarget(phoneSide, states)
        return caps
    }

    /** Claims are kept apart per user: "pkg" without a user, "pkg@user" with one. */
    internal fun claimKey(pkg: String, user: Int?): String =
        if (user == null) pkg else "$pkg@$user"

    /** The package counts as still in use while the helper reports a display for it. */
    internal fun stillUsed(shell: IMikaShell, pkg: String, user: Int?): () -> Boolean = {
        runCatching {
            // A failing shell call counts as -1, so the package is then treated as free. Display 0
            // and above count as in use.
            if (user == null) shell.displayOfPackage(pkg) else shell.displayOfPackageInUser(pkg, user)
        }.getOrDefault(-1) >= 0
    }

    // Moves a task to another display; when it lands on the agent display, waits for its content.
    internal suspend fun moveTask(taskId: Int, to: Int): Boolean {
        val p = phone ?: return false
        // The move runs on the IO dispatcher; a false result ends the call before any waiting.
        val moved = withContext(Dispatchers.IO) { p.screen.moveTaskToDisplay(taskId, to) }
        if (!moved) return false
        // The wait applies only when a current display exists and its id equals the target, e.g.
        // to=2 with current id 2 waits, while no current display gives false.
        val onAgent = p.display.current?.displayId?.let { to == it } ?: false
        if (onAgent) p.screen.awaitContent()
        return true
    }
    /**
     * Send a task back to the agent display.
     */
    internal suspend fun moveBackToAgent(taskId: Int): Boolean {
        // With no phone or no current agent display, this gives false and nothing moves.
        val target = phone?.display?.current ?: return false
        return moveTask(taskId, target.displayId)
    }
    /**
     * Build the agent loop for a child run spec, with its own tools.
     */
    internal fun agentLoopFor(
        model: ChatModel,
        speed: SpeedFlags,
        accessedPhone: AppAccessScreenPort?,
        web: LazyWebPort?,
        runApproval: RunApproval,
        catalog: GuideCatalog,
        pace: OperatingPace,
        childSpec: RunSpec,
    ): AgentLoop {
        // The pacing and scroll lambdas build a fresh value on each call, and each IdleScroll
        // shares the global Random; startAppId and sameRunApp both give conversationId.
        val childTools = toolDispatcher(
            screen = requireNotNull(accessedPhone),
            visionEnabled = model.capabilities.vision,
            web = web,
            webPacing = { PagePacing.human() },
            webPlacePace = { PlacePace.of(catalog.sitePace(it)) },
            webIdleScroll = { IdleScroll(Random) },
            appPacing = { pace.appPacing() },
            appPace = { PlacePace.of(catalog.appPace(it)) },
            appIdleScroll = { IdleScroll(Random) },
            inlineScreen = speed.inlineScreen,
            adaptiveVision = speed.adaptiveVision,
            conversationId = conversationId,
            sandbox = sandbox,
            workspace = { conversationId },
            runSpec = childSpec,
        )
        // A null stepBudget becomes Int.MAX_VALUE, and canSpawn=false keeps the child from
        // spawning runs of its own.
        return AgentLoop(
            model,
            childTools,
            SystemPrompt.identity(),
            childSpec.stepBudget ?: Int.MAX_VALUE,
            gate = runApproval.gate(),
            approvalSettings = runApproval::gate,
            startedAutonomous = runApproval.startedAutonomous,
            speed = speed,
            canSpawn = false,
            outwardPacing = OutwardPacing.human(),
        )
    }
    /** Runs [call] on the IO dispatcher, giving [fallback] if it fails. */
    internal suspend fun <T> executeIo(fallback: T, call: () -> T): T = withContext(Dispatchers.IO) { runCatching { call() }.getOrDefault(fallback) }
    /**
     * Builds the app muter: which packages may be muted, whether one shows on the main screen,
     * and where a failed mute is reported.
     */
    internal fun appMuter(shell: IMikaShell, audio: AudioMute?): AppMuter {
        // The package manager and our own package name are read once and captured by the lambdas
        // below.
        val pm = service.packageManager
        val own = service.packageName
        // visibleOnScreen treats a failed shell query as visible, and a null user means
        // AppCopyReader.myUser; onTargetTooBig records the package in muteFailedFor and
        // republishes the unchanged state.
        return AppMuter(
            audio = audio,
            targetName = { FeatureFlags.get(service).muteTarget() },
            packageName = { app -> mayMute(pm, own, app, shell) },
            visibleOnScreen = { pkg, user -> runCatching { shell.visibleOnMainScreen(pkg, user ?: AppCopyReader.myUser) }.getOrDefault(true) },
            onTargetTooBig = { app ->
                muteFailedFor = app
                publish(_state.value)
            },
        )
    }
    /**
     * Whether this package is a system app (per ApplicationInfo), asking the shell
     * when the package manager can't tell.
     */
    internal fun appMuterSystem(pm: PackageManager, shell: IMikaShell, app: String): Boolean {
        // An app counts as system if either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set in its
        // flags.
        return runCatching {
            pm.getApplicationInfo(app, 0).flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        }.getOrElse {
            runCatching { shell.isSystemPackage(app) }.getOrDefault(false)
        }
    }
    /**
     * A package may be muted unless it is this app, or a system app without a launch intent.
     */
    internal fun mayMute(pm: PackageManager, own: String, app: String, shell: IMikaShell): Boolean {
        // Our own package is never muted.
        return if (app == own) false
        else {
            // A failed lookup counts as having no launch intent.
            val launchable = runCatching { pm.getLaunchIntentForPackage(app) }.getOrNull()
            when {
                // A launchable app may be muted even if it is a system app; only a non-launchable
                // system app is refused.
                launchable != null -> true
                else -> !appMuterSystem(pm, shell, app)
            }
        }
    }
    /** The user id of an app copy (another profile than ours), or null for our own user. */
    internal fun copyUser(userId: Int): Int? = userId.takeIf { it >= 0 && it != AppCopyReader.myUser }

    /**
     * Returns at once when no pick is pending; otherwise it shows a held pick-copy step, waits for
     * the pick, and only on NeedsUser pauses the gate until the user finishes, then calls
     * afterUserStep.
     */
    internal suspend fun awaitUserPick(screen: AndroidScreen, gate: TaskGate, setWaiting: (TaskState) -> Unit) {
        val need = screen.userPick.value ?: return
        setWaiting(TaskState.Held(TaskGate.userStep(TaskGate.pickCopy(need.app))))
        val back = screen.awaitUserPick() as? AndroidScreen.PickResult.NeedsUser ?: return
        gate.pauseForUser(TaskGate.finishCopy(back.app), setWaiting)
        screen.afterUserStep(back)
    }
    /**
     * Watch the phone and the device state in the side scope, if there is one.
     */
    internal fun watchTarget(p: PhoneSide, states: DeviceStateWatcher) {
        // Both collectors run on IO until the side scope is cancelled, and each emission
        // republishes the current state so listeners see the new pick or device state.
        val side = sideScope ?: return
        side.launch(Dispatchers.IO) { p.screen.userPick.collect { publish(_state.value) } }
        side.launch(Dispatchers.IO) { states.state.collect { publish(_state.value) } }
    }
    /**
     * Tell the gate the user is on the page while the run is going, then republish the state.
     */
    internal fun userOnPage() {
        // Acts only while the run is Running and a gate exists.
        if (_state.value !is TaskState.Running) return
        val g = gate ?: return
        g.onUserOnPage()
        publish(_state.value)
    }
    /** The running step's preview text, or null when there is none. */
    fun draftText(): String? = (_state.value as? TaskState.Running)?.preview?.takeIf { it.isNotBlank() }
    /**
     * When this run stops: whether there's anything worth saying.
     */
    fun hasStopMaterial(draft: String?): Boolean = synchronized(activityLog) { activityLog.isNotEmpty() } || !draft.isNullOrBlank()

    /**
     * What this run did, for a checkpoint.
     *
     * Prefer the recorded activities; fall back to
     * the in-memory log when they say nothing worth saying.
     */
    suspend fun checkpointSummary(): String? {
        // The kit is read once, so the recorded activities and taskText both come from the same
        // kit.
        val k = kit
        val rid = _runId.value
        // This is null when there is no kit or agent.
        val persisted = withContext(Dispatchers.IO) { rid?.let { k?.agent?.recordedActivities(it) } }
        // If the recorded list is missing or not worth saying, a copy of the in-memory log taken
        // under its lock is used instead.
        val activities = if (persisted != null && StopSummary.worthSaying(persisted, null)) persisted else synchronized(activityLog) { activityLog.toList() }
        // If neither source is worth saying, there is no summary.
        if (!StopSummary.worthSaying(activities, null)) return null
        val labels = ToolLabels(knownTools())
        // The goal comes from the agent's taskText when there is one, otherwise from the
        // constructor goal.
        return StopSummary.plain(
            goal = k?.agent?.taskText ?: goal,
            activities = activities,
            contributions = null,
            labels = labels::label,
            appName = { pkg -> ConfirmationNotifier.appLabel(service, pkg) },
        )
    }

    /**
     * A sentence saying what the run did, if it is worth saying. Null means stay silent.
     * Recorded events are used when they hold any activity, otherwise the in-memory
     * activity log.
     */
    suspend fun stopSummary(draft: String?): String? {
        val k = kit // the running task's models and memories, read live
        val runId = _runId.value
        // Recorded events win only if at least one is an Activity; a recorded list with no
        // activity, or a null result, falls back to the in-memory log.
        val events = withContext(Dispatchers.IO) { recordedEvents(runId, k) }
            ?.takeIf { recorded -> recorded.any { it is RunEvent.Activity } }
            ?: synchronized(activityLog) { activityLog.toList() }
        if (!StopSummary.worthSaying(events, draft)) return null
        // With a kit, the light model is the fast one and the main model is the strong one;
        // StopSummary uses the strong model when no fast one exists.
        val (strong, fast) = k?.let { it.model to it.light }
            ?: withContext(Dispatchers.IO) { stopSummaryModels() }
        return StopSummary(fast ?: strong, strong).summarize(
            k?.agent?.taskText ?: goal,
            events,
            draft,
            ToolLabels(knownTools())::label,
            { pkg -> ConfirmationNotifier.appLabel(service, pkg) },
        )
    }

    /**
     * Judges the outcome of a successful finish, records it under the run, hands it to the
     * agent and, when [LearnGate] allows it, saves the run's route.
     * Returns null when nothing was judged (no kit, or not a successful finish).
     */
    suspend fun settleOutcome(
        state: TaskState,
        conversations: ConversationStore,
    ): JudgedOutcome? {
        val k = kit ?: return null
        if (state !is TaskState.Succeeded) return null
        // The judge prefers the light model for its first slot and falls back to the main model.
        val judged = OutcomeJudge(k.light ?: k.model, k.model).judge(
            k.agent.taskText ?: goal,
            state.answer,
            k.priorTurns,
        )
        val runId = _runId.value
        // Without a run id, nothing is recorded, but the agent is still told the outcome below.
        if (runId != null) {
            withContext(Dispatchers.IO) {
                recordOutcome(k, runId, judged, conversations)
            }
        }
        k.agent.noteOutcome(judged.outcome)
        // Both a run id and LearnGate's approval are needed before the route is saved; judged is
        // returned either way.
        if (runId == null || !LearnGate.shouldSaveRoute(k.routesOn, state, judged.outcome, runId, goal)) {
            return judged
        }
        // When the kit has no runStore, route saving is skipped.
        k.runStore?.let { store ->
            val events = withContext(Dispatchers.IO) { store.events(runId) }
            saveRoute(goal, events, k.dispatcher.index)
        }
        return judged
    }

    suspend fun learnAfter(
        state: TaskState,
        outcome: RunOutcome?,
        conversations: ConversationStore,
    ) {
        // This runs before the kit check, so the task is remembered even when no kit exists.
        rememberTask()
        val k = kit ?: return // nothing to learn without a kit
        val runId = _runId.value
        // MemoryExtractor is built only while memory is on; otherwise a null extractor is passed.
        val notes = RunLearning(
            k.switches,
            k.memory,
            memoryRuntime.skills(),
            k.catalog,
            k.memory?.let { MemoryExtractor(k.light ?: k.model) },
            SkillDrafter(k.model),
            { UUID.randomUUID().toString() },
            env.evalHooks.autoApproveSkillDrafts,
            { learningHook() },
            AppKnowledgeDrafter(k.light ?: k.model),
            memoryRuntime.appKnowledge(),
        ).learn(
            RunAftermath(
                conversationId,
                runId,
                k.agent.taskText ?: goal,
                state,
                // The user's utterances are only handed over while memory is on.
                if (k.memory != null) k.utterances?.all ?: emptyList() else emptyList(),
                k.dispatcher.savedChanges,
                k.agent.usedMemoryIds,
                k.dispatcher.definitions().map { it.name }.toSet(),
                k.dispatcher.index,
                { recordedEvents(runId, k) },
                provenance.origin,
                k.knowledge,
                outcome ?: RunOutcome.Unknown,
            ),
        )
        // Publishing and persisting happen only with a run id and at least one non-empty list of
        // notes.
        if (runId != null &&
            (notes.memoryNotes.isNotEmpty() || notes.usedMemory.isNotEmpty() || notes.skillNotes.isNotEmpty())
        ) {
            memoryRuntime.publish(notes)
            // Persist this run's memory trail onto its conversation.
            withContext(Dispatchers.IO) {
                conversations.saveMemoryTrail(conversationId, runId, notes)
            }
        }
    }

    /** A value owned by this run, mirrored to the shown flow while this run is the one shown. */
    internal inner class Mirrored<T>(initial: T, private val shown: MutableStateFlow<T>) {
        /**
         * This run's own copy. It keeps being updated even while another run is shown.
         */
        private val own = MutableStateFlow(initial)
        val flow: StateFlow<T> = own.asStateFlow()
        var value: T
            get() = own.value
            set(v) {
                // Only the run that is currently shown writes through to the shown flow.
                synchronized(service.taskState.shownLock) {
                    // Both writes are made under shownLock, so code that takes the same lock sees
                    // this run's value and the shown flow change together.
                    own.value = v
                    // This is an identity check: only the exact run instance recorded as shownRun
                    // writes through.
                    if (service.taskState.shownRun === this@TaskRun) shown.value = v
                }
            }

        /** Copies this run's value to the shown flow. */
        fun copyOut() { shown.value = own.value }
    }

    internal fun sandboxNote(text: String) {
        // A note only applies to a Running state; any other state ignores it. Going through
        // publish keeps the gate and ended rules in force.
        val cur = _state.value as? TaskState.Running ?: return
        publish(cur.copy(note = text))
    }

    /** True when the sandbox is ready and has network. */
    internal fun sandboxOnline(): Boolean =
        (sandbox.status() as? SandboxStatus.Ready)?.network == true

    /**
     * Shows the running state as waiting for [app] while [wait] runs, then restores the earlier
     * state if nothing else was published meanwhile.
     */
    internal suspend fun <T> waitingForApp(app: String, wait: suspend () -> T): T {
        // When the state is not Running, wait runs with no change to the state.
        val before = _state.value as? TaskState.Running ?: return wait()
        val paused = before.copy(progress = RunProgress.WaitingForApp(app))
        publish(paused)
        try {
            return wait()
        } finally {
            // This runs on success, exception or cancellation alike. The earlier state comes back
            // only if the state still equals paused. If, say, a new Running state with other
            // progress was published during the wait, that state stays.
            if (_state.value == paused) publish(before)
        }
    }

    internal fun publish(state: TaskState) {
        // Rejected states stop here, before the gate is checked, so they never reach the flows or
        // the awake watcher.
        if (!TaskService.loopMayPublish(state)) return
        val g = gate
        // Example: Running while movedAwayPending is set is shown as Held with the MOVED_AWAY
        // pause. The moved-away check comes first, so when both flags are pending, MOVED_AWAY
        // wins. States that are not Running pass through unchanged.
        val shown =
            if (state is TaskState.Running && g != null && g.movedAwayPending) TaskState.Held(TaskGate.paused(TaskGate.MOVED_AWAY))
            else if (state is TaskState.Running && g != null && g.userOnPagePending) TaskState.Held(TaskGate.paused(TaskGate.USER_ON_PAGE))
            else state
        // Under publishLock: nothing is published once the run has ended, and the wake
        // watcher sees each state that was set.
        synchronized(publishLock) {
            if (ended) return
            setState(shown)
            awake?.onState(state)
        }
        // Runs outside the lock. It is skipped when the run had ended, because that return leaves
        // the function.
        service.refreshNotifications(this)
    }

    /** Saves this task's route off the main thread; returns how the write went. */
    internal suspend fun saveRoute(
        goal: String,
        events: List<RunEvent>,
        tools: ToolIndex,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // An exception from save becomes a failed Result instead of being thrown to the caller.
        runCatching { memoryRuntime.routes().save(goal, events, tools) }
    }

    /** Records this run as a task memory when remembering tasks is switched on. */
    internal suspend fun rememberTask() {
        // Nothing is saved when there is no run id, when rememberTasks is off, when there are no
        // stored events, or when the recorder returns null.
        val runId = _runId.value ?: return
        if (!memoryRuntime.settings().switches.value.rememberTasks) return
        val events = withContext(Dispatchers.IO) { com.pelberio.mika.record.RunStore(service).events(runId) } ?: return
        // Tool names in the memory come from these labels, and package names become app labels
        // through ConfirmationNotifier.
        val tools = ToolLabels(knownTools())
        val memory = TaskMemoryRecorder.record(
            goal,
            events,
            System.currentTimeMillis(),
            UUID.randomUUID().toString(),
            tools::label,
            { packageName -> ConfirmationNotifier.appLabel(service, packageName) },
        ) ?: return
        withContext(Dispatchers.IO) { memoryRuntime.tasks().save(memory) }
    }

    /** Title of the first main-display window of [packageName] that has a non-blank title. */
    internal fun mainWindowTitle(a11y: ScreenAccessibility, packageName: String): String? = runCatching {
        // Windows with a blank title, or whose root belongs to another package, are skipped. Any
        // exception from the accessibility query gives null.
        a11y.windowsOn(Display.DEFAULT_DISPLAY).firstNotNullOfOrNull { w ->
            w.title?.toString()?.takeIf {
                it.isNotBlank() && w.root?.packageName?.toString() == packageName
            }
        }
    }.getOrNull()

    /** Real metrics of the main display. */
    internal fun mainScreenMetrics(): DisplayMetrics {
        val dm = DisplayMetrics()
        // getRealMetrics gives the full display size, with no system decorations subtracted.
        service.getSystemService(DisplayManager::class.java)!!
            .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(dm)
        return dm
    }

    /** The text for a takeover wait: its message and payment details, one per line, or null. */
    internal fun takeoverMessage(state: TaskState): String? {
        val w = state as? TaskState.WaitingTakeover ?: return null
        // Example: a blank message, item set, amount and address null gives just the payment_item
        // line. When every part is missing, the empty string becomes null.
        return listOfNotNull(
            w.message.takeIf { it.isNotBlank() },
            w.item?.let { tr(R.string.payment_item, it) },
            w.amount?.let { tr(R.string.payment_amount, it) },
            w.address?.let { tr(R.string.payment_address, it) },
        ).joinToString("\n").ifEmpty { null }
    }

    /**
     * Groups the memory switches and stores, the dispatcher, the agent loop, the knowledge
     * sources, the models, the run store, the routes flag and the earlier turns into one value.
     * The light model, memory, utterances and run store may be absent.
     */
    class LearnKit(
        val switches: MemorySwitches,
        val memory: MemoryStore?,
        val utterances: UserUtterances?,
        val dispatcher: ToolDispatcher,
        val agent: AgentLoop,
        val catalog: GuideCatalog,
        val knowledge: KnowledgeStore,
        val model: ChatModel,
        val light: ChatModel?,
        val runStore: RunStore?,
        val routesOn: Boolean,
        /** Earlier turns of the conversation. */
        val priorTurns: List<Turn>,
    )

    /**
     * Groups the shell, the accessibility and screen access, the lazily created agent display and
     * the app muter.
     */
    class PhoneSide(
        val shell: IMikaShell,
        val a11y: ScreenAccessibility,
        val screen: AndroidScreen,
        val display: LazyDisplay<AgentDisplay>,
        val audio: AppMuter,
    )

    /**
     * Every input call switches to Dispatchers.IO before it touches the display.
     */
    internal class PipInputImpl(
        private val shell: IMikaShell,
        private val display: AgentDisplay,
    ) : PipInput {
        /**
         * The fx and fy values go to tapInput unchanged.
         */
        override suspend fun tap(fx: Float, fy: Float) {
            withContext(Dispatchers.IO) { display.tapInput(fx, fy) }
        }

        override suspend fun swipe(points: List<Pair<Float, Float>>, durationMs: Long) {
            // A swipe needs at least two points; a single point is sent as a tap.
            if (points.size < 2) {
                // An empty list does nothing at all.
                if (points.size == 1) tap(points[0].first, points[0].second)
                return
            }
            // Two or more points go to swipeInput as a single swipe with the given duration.
            withContext(Dispatchers.IO) { display.swipeInput(points, durationMs) }
        }

        override suspend fun back() {
            withContext(Dispatchers.IO) { display.backInput() }
        }
    }

    /**
     * Runs the goal after the [prior] turns and returns how it ended. Opens the run record,
     * builds the models and the tools (the phone is connected only when a tool first needs
     * it), runs the agent loop behind the gate with its states published, and tears the run
     * down whatever happens.
     */
    suspend fun execute(prior: List<Turn>): TaskState {
        val runStore = Ref.ObjectRef<com.pelberio.mika.record.RunStore?>()
        val record = Ref.ObjectRef<RunHandle?>()
        val resources = com.pelberio.mika.core.resource.ResourceScope()
        val connection = Ref.ObjectRef<com.pelberio.mika.cap.phone.shell.ShellBinding?>()
        val shellDeath = Ref.ObjectRef<android.os.IBinder.DeathRecipient?>()
        val shellBinder = Ref.ObjectRef<android.os.IBinder?>()
        val dispatcher = Ref.ObjectRef<com.pelberio.mika.core.tool.ToolDispatcher?>()
        val accessGuard = Ref.ObjectRef<com.pelberio.mika.core.uistate.AppAccessScreenPort?>()
        val mute = Ref.ObjectRef<AudioMute?>()
        val watcher = Ref.ObjectRef<DeviceStateWatcher?>()
        val afterTask = Ref.ObjectRef<com.pelberio.mika.core.uistate.AfterTaskMarks?>()
        val tally = com.pelberio.mika.core.usage.RunUsageTally(com.pelberio.mika.settings.FeatureFlags.get(service).taskTokenBudget())
        val side = CoroutineScope(scope.coroutineContext + kotlinx.coroutines.SupervisorJob(job))
        sideScope = side
        val webStack = Ref.ObjectRef<com.pelberio.mika.cap.web.WebStack?>()
        try {
            val handle = openRunSink(scope, this, runStore, record)
            val model = env.modelFactory(service, session) ?: error(tr(R.string.fail_model_untested, "main"))
            val light = env.lightModelFactory(service, session)
            val (knowledge, catalog) = TaskRunLoadKnowledge(this)()
            val flags = com.pelberio.mika.settings.FeatureFlags.get(service)
            val speed = flags.speedFlags()
            val app = service.application as com.pelberio.mika.MikaApp
            val approval = com.pelberio.mika.settings.RunApproval(app.approvals)
            val states = DeviceStateWatcher(service).also { watcher.element = it }
            val pace = flags.operatingPace()
            val phoneScreen = com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen {
                phoneScreenConnect(
                    connection, this, shellDeath, shellBinder, side, mainScreenMetrics(), app.appAccess,
                    states, kotlinx.coroutines.flow.MutableStateFlow(true), resources, dispatcher,
                    accessGuard, mute, pace, catalog,
                )?.let { screen ->
                    // While the run works the phone, the screen stays on (the during-work setting).
                    if (flags.keepScreenOn()) awake = KeepAwake(service.wakeLock::lease)
                    // The tools and the previews see the phone only through the app access rules.
                    AppAccessScreenPort(screen, app.appAccess::current) { phone?.screen?.target?.value?.packageName }
                        .also { accessGuard.element = it }
                }
            }
            // The user's enabled external MCP servers are connected for this run; one that fails is left out.
            mcpConnections = app.mcpServers.connect()
            val tools = com.pelberio.mika.core.assembly.toolDispatcher(
                screen = phoneScreen,
                visionEnabled = model.capabilities.vision,
                skills = catalog,
                // The run's web page opens only when a web tool first needs one.
                web = LazyWebPort { com.pelberio.mika.cap.web.WebStack(service, app.tabBudget, holder = key, borrowed = claimPageLoan(this)?.value).also { webStack.element = it } },
                inlineScreen = speed.inlineScreen,
                adaptiveVision = speed.adaptiveVision,
                memory = memoryRuntime.store(),
                // memory_edit ties edits to the user's own words: every user turn, the goal being the current one.
                utterances = UserUtterances(prior.map { it.userText } + goal, listOf(goal)),
                conversationId = conversationId,
                sandbox = sandbox,
                workspace = { conversationId },
                // view_user_screen reads the screens the user shared from the capsule.
                userScreens = app.userScreens,
                // Root commands are offered only while the user's switch is on and su granted it.
                root = phoneServices.shellManager.root.takeIf { it.commandsAllowed() }?.let { c ->
                    com.pelberio.mika.cap.root.RootCommands(RootShellSu(com.pelberio.mika.cap.phone.setup.RootShell), RootControlCommandsAllowed(c)) { if (it == null) c.suGone() }
                },
                runSpec = com.pelberio.mika.core.run.RunSpec(
                    id = com.pelberio.mika.core.run.RunId(key), goal = goal, threadId = conversationId,
                    provenance = provenance,
                ),
                mcpServers = mcpEndpoints(),
                runRecords = runStore.element?.reader(),
                // The schedule_task tool administers the same plans as the plans page.
                scheduleTrigger = { plan -> TriggerRuntime.schedule(service, plan) },
                scheduleAdmin = TriggerRuntime(service),
                taskMemory = memoryRuntime.taskMemory(),
                // web_search uses the engine the web search settings give, none while search is off.
                webSearch = com.pelberio.mika.settings.WebSearchSettings.get(service).service(),
                // The phone_call_* tools drive the app's call runtime.
                phoneCalls = app.callPort,
            ).also { dispatcher.element = it }
            val taskGate = TaskGate(
                states.locked, kotlinx.coroutines.flow.MutableStateFlow(true),
                moveBack = { taskGateMoveBack(this) },
            )
            gate = taskGate
            val agent = AgentLoop(
                model, tools, com.pelberio.mika.core.agent.SystemPrompt.identity(),
                flags.taskStepLimit() ?: DEFAULT_STEPS,
                gate = approval.gate(),
                approvalSettings = approval::gate,
                startedAutonomous = approval.startedAutonomous,
                speed = speed,
                outwardPacing = com.pelberio.mika.core.action.OutwardPacing.human(),
                inbox = inbox,
                sink = { e -> handle?.event(e); LiveRunEvents(this).event(e) },
                records = runStore.element?.reader(),
                provenance = provenance,
                threadId = conversationId,
                beforeStep = { w -> TaskRunAgentGate(phoneScreen, dispatcher, this, taskGate)(w) },
            )
            kit = LearnKit(
                memoryRuntime.settings().switches.value, memoryRuntime.store(), tools.ctx.config.utterances, tools, agent, catalog,
                knowledge, model, light, runStore.element, memoryRuntime.settings().switches.value.rememberTasks, prior,
            )
            loop = agent
            // Every state passes the run's takeover first, so a WaitingTakeover opens a wait the controls can end.
            val handover = Takeover(TaskRunHandoverPort(this, Ref.ObjectRef(), side, Ref.ObjectRef(), webStack, tools),
                service.takeoverQueue) { _takeoverStage.value = takeover?.stage?.value ?: Takeover.Stage.None; service.refreshNotifications(this) }
            takeover = handover
            handoverRef = handover
            val states2 = side.launch { agent.state.collect(TaskRunStateCollector(this@TaskRun, handover, agent)) }
            try {
                return withContext(tally) { agent.run(goal, prior) }.let(::withRetestHint).also {
                    resultReadyAtMs = System.currentTimeMillis()
                }
            } finally {
                states2.cancel()
            }
        } finally {
            side.cancel()
            runCatching { withContext(kotlinx.coroutines.NonCancellable) { webStack.element?.close() } }
            mcpConnections?.connections?.forEach { c -> runCatching { (c as? AutoCloseable)?.close() } }
            shellDeath.element?.let { d -> runCatching { shellBinder.element?.unlinkToDeath(d, 0) } }
            connection.element?.release()
            TaskRunFinish(this, record, mute, watcher, resources, afterTask, tally, runStore)()
        }
    }

    /** The run's stored events through the kit's run store; null without one or on a failed read. */
    internal fun recordedEvents(runId: String?, k: LearnKit?): List<RunEvent>? =
        runId?.let { id -> runCatching { k?.runStore?.events(id) }.getOrNull() }

    /** The default step budget when the user set none. */
    internal val DEFAULT_STEPS = 60
}
