/*
 * Holds the state of one task run and, while this run is the shown one, copies it into the
 * service-wide shown flows. Every state change goes through publish. publish drops states the loop
 * may not publish and anything sent after the run has ended. It also swaps a Running state for
 * Held while the gate has a pending pause. Helpers put the wait-for-app progress in front of the
 * current state, and save the route and the task memory on the IO dispatcher. PipInputImpl passes
 * tap, swipe and back input on to the agent display.
 */
package com.pelberio.mika.task

import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.display.PipInput
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.RunProgress
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.knowledge.KnowledgeStore
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.TaskMemoryRecorder
import com.pelberio.mika.core.memory.UserUtterances
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.MemorySwitches
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.ui.ToolLabels
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Runs one task and publishes its state.
class TaskRun(private val service: TaskService, private val goal: String) {

    /** A value owned by this run, mirrored to the shown flow while this run is the one shown. */
    private inner class Mirrored<T>(initial: T, private val shown: MutableStateFlow<T>) {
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

    companion object {
        val WAITING_DISPLAY: String
            get() = tr(R.string.task_waiting_display)

        val NO_PHONE_HELPER: String
            get() = tr(R.string.task_no_phone_helper)

        val NO_PHONE_HELPER_USB: String
            get() = tr(R.string.task_no_phone_helper_usb)
    }

    /**
     * Gets each published state, the original rather than the Held replacement, while publishLock
     * is held.
     */
    @Volatile private var awake: KeepAwake? = null

    /**
     * Read and checked under publishLock; once it is true, publish does nothing.
     */
    private var ended = false

    /**
     * Its movedAwayPending and userOnPagePending flags make publish show Held in place of Running.
     */
    @Volatile private var gate: TaskGate? = null

    private val publishLock = Any()

    /**
     * Starts as Idle and mirrors to the service's task flow.
     */
    private val _state = Mirrored<TaskState>(TaskState.Idle, service.taskState.taskFlow)

    /**
     * Null until a run id is set. rememberTask records nothing while it is null.
     */
    private val _runId = Mirrored<String?>(null, service.taskState.shownRunIdFlow)
    val runId: StateFlow<String?> = _runId.flow

    private val memoryRuntime: MemoryRuntime = service.memoryRuntime

    private fun sandboxNote(text: String) {
        // A note only applies to a Running state; any other state ignores it. Going through
        // publish keeps the gate and ended rules in force.
        val cur = _state.value as? TaskState.Running ?: return
        publish(cur.copy(note = text))
    }

    /** True when the sandbox is ready and has network. */
    private fun sandboxOnline(): Boolean =
        (getSandbox().status() as? SandboxStatus.Ready)?.network == true

    /**
     * Shows the running state as waiting for [app] while [wait] runs, then restores the earlier
     * state if nothing else was published meanwhile.
     */
    private suspend fun <T> waitingForApp(app: String, wait: suspend () -> T): T {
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

    private fun publish(state: TaskState) {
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
    private suspend fun saveRoute(
        goal: String,
        events: List<RunEvent>,
        tools: ToolIndex,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // An exception from save becomes a failed Result instead of being thrown to the caller.
        runCatching { memoryRuntime.routes().save(goal, events, tools) }
    }

    /** Records this run as a task memory when remembering tasks is switched on. */
    private suspend fun rememberTask() {
        // Nothing is saved when there is no run id, when rememberTasks is off, when there are no
        // stored events, or when the recorder returns null.
        val runId = _runId.value ?: return
        if (!memoryRuntime.settings().switches.value.rememberTasks) return
        val events = withContext(Dispatchers.IO) { service.runStore.events(runId) } ?: return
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
    private fun mainWindowTitle(a11y: ScreenAccessibility, packageName: String): String? = runCatching {
        // Windows with a blank title, or whose root belongs to another package, are skipped. Any
        // exception from the accessibility query gives null.
        a11y.windowsOn(Display.DEFAULT_DISPLAY).firstNotNullOfOrNull { w ->
            w.title?.toString()?.takeIf {
                it.isNotBlank() && w.root?.packageName?.toString() == packageName
            }
        }
    }.getOrNull()

    /** Real metrics of the main display. */
    private fun mainScreenMetrics(): DisplayMetrics {
        val dm = DisplayMetrics()
        // getRealMetrics gives the full display size, with no system decorations subtracted.
        service.getSystemService(DisplayManager::class.java)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(dm)
        return dm
    }

    /** The text for a takeover wait: its message and payment details, one per line, or null. */
    private fun takeoverMessage(state: TaskState): String? {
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
    private class PipInputImpl(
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
}
