/*
 * Keeps the live state of one task run for a conversation: its gate, learn kit, phone side and
 * side scope, plus the mirrored run id and state and an in-memory activity log. Helpers move phone
 * tasks between displays, build a child agent loop with its own tool dispatcher, and decide which
 * apps the muter may silence. Watchers launched in the side scope republish the current state
 * whenever the user pick or the device state changes, while userOnPage and awaitUserPick nudge or
 * pause the gate. At stop time, hasStopMaterial and checkpointSummary read the activity log under
 * its own lock and prefer the activities recorded by the kit's agent.
 */
package com.pelberio.mika.task

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.AppCopyReader
import com.pelberio.mika.cap.web.LazyWebPort
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.action.OutwardPacing
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.agent.StopSummary
import com.pelberio.mika.core.agent.SystemPrompt
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.assembly.toolDispatcher
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.cap.web.PagePacing
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.RunApproval
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.ui.ToolLabels

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class TaskRun(internal val service: TaskService, private val conversationId: String, private val goal: String) {

    /**
     * These volatile fields are set and read from different threads, so the methods here copy one
     * into a local before using it, as moveTask does with phone.
     */
    @Volatile internal var gate: TaskGate? = null
    @Volatile internal var kit: LearnKit? = null

    // Package whose mute last failed.
    @Volatile private var muteFailedFor: String? = null
    /**
     * When this is null, moveTask and moveBackToAgent return false without touching any display.
     */
    @Volatile internal var phone: PhoneSide? = null
    /**
     * When this is null, watchTarget launches no watchers.
     */
    @Volatile private var sideScope: CoroutineScope? = null
    internal val _runId: Mirrored<String>
    internal val _state: Mirrored<TaskState>
    /**
     * Guarded by synchronizing on the list itself, as hasStopMaterial and checkpointSummary do, so
     * any writer must hold the same lock.
     */
    internal val activityLog = ArrayList<RunEvent.Activity>()
    private val runId: StateFlow<String>

    internal companion object {
        // These are getters, so the string is looked up through tr on every read rather than fixed
        // once.
        val WAITING_DISPLAY: String get() = tr(R.string.task_waiting_display)
        val NO_PHONE_HELPER: String get() = tr(R.string.task_no_phone_helper)
        val NO_PHONE_HELPER_USB: String get() = tr(R.string.task_no_phone_helper_usb)
    }

    // Moves a task to another display; when it lands on the agent display, waits for its content.
    private suspend fun moveTask(taskId: Int, to: Int): Boolean {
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
    private suspend fun moveBackToAgent(taskId: Int): Boolean {
        // With no phone or no current agent display, this gives false and nothing moves.
        val target = phone?.display?.current ?: return false
        return moveTask(taskId, target.displayId)
    }
    /**
     * Build the agent loop for a child run spec, with its own tools.
     */
    private fun agentLoopFor(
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
            phone = accessedPhone,
            hasVision = model.capabilities.vision,
            webPort = web,
            pacingFor = { PagePacing.human() },
            paceOfSite = { PlacePace.of(catalog.sitePace(it)) },
            scrollOfPlace = { IdleScroll(Random) },
            paceOfApp = { pace.appPacing() },
            paceOfTextSite = { PlacePace.of(catalog.appPace(it)) },
            scrollOfTextSite = { IdleScroll(Random) },
            replayInlineScreenshots = speed.inlineScreen,
            mediaVision = speed.adaptiveVision,
            startAppId = conversationId,
            sandbox = sandbox,
            sameRunApp = { conversationId },
            spawnSpec = childSpec,
        )
        // A null stepBudget becomes Int.MAX_VALUE, and canSpawn=false keeps the child from
        // spawning runs of its own.
        return AgentLoop(
            model,
            childTools,
            SystemPrompt.identity(),
            childSpec.stepBudget ?: Int.MAX_VALUE,
            gate = runApproval.gate(),
            approvalSettings = runApproval,
            startedAutonomous = runApproval.startedAutonomous,
            speed = speed,
            canSpawn = false,
            outwardPacing = OutwardPacing.human(),
        )
    }
    /** Runs [call] on the IO dispatcher, giving [fallback] if it fails. */
    private suspend fun <T> executeIo(fallback: T, call: () -> T): T = withContext(Dispatchers.IO) { runCatching { call() }.getOrDefault(fallback) }
    /**
     * Builds the app muter: which packages may be muted, whether one shows on the main screen,
     * and where a failed mute is reported.
     */
    private fun appMuter(shell: IMikaShell, audio: AudioMute?): AppMuter {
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
    private fun appMuterSystem(pm: PackageManager, shell: IMikaShell, app: String): Boolean {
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
    private fun mayMute(pm: PackageManager, own: String, app: String, shell: IMikaShell): Boolean {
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
    private fun watchTarget(p: PhoneSide, states: DeviceStateWatcher) {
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
        val persisted = withContext(Dispatchers.IO) { k?.agent?.recordedActivities(rid) }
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
}
