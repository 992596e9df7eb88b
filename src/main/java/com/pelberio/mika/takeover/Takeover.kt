/*
 * The takeover state machine of one run. Each WaitingTakeover state the run publishes opens a new
 * wait with its own key and joins the shared TakeoverQueue; only the front of the queue may take
 * the screen. Taking over moves the target app's task to the main display (or shows the web page)
 * and watches the user's input; handing back, finishing it yourself, skipping or putting the task
 * aside ends the wait, moves the task back and passes a HandBack to the agent. A failed move is
 * kept in [problem] for the notification. Controls carrying a stale wait key are ignored.
 */
package com.pelberio.mika.takeover

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.tool.HandBack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Takeover(
    private val port: TakeoverPort,
    private val queue: TakeoverQueue,
    /** Called when the stage, problem or queue place changes, so the notification can follow. */
    private val onChange: () -> Unit = {},
) {
    /** None while the agent holds the screen or the user has not taken it yet. */
    enum class Stage { None, HandedOver }

    enum class Problem { MoveToMainFailed, WebBusy, MoveBackFailed }

    private val _stage = MutableStateFlow(Stage.None)
    val stage: StateFlow<Stage> = _stage.asStateFlow()

    private val _problem = MutableStateFlow<Problem?>(null)
    val problem: StateFlow<Problem?> = _problem.asStateFlow()

    /** The key of the open wait, or null when the run is not waiting for a takeover. */
    @Volatile var waitKey: Int? = null
        private set

    val handedOver: Boolean get() = _stage.value == Stage.HandedOver

    private val lock = Mutex()
    private var keys = 0
    private var reason = ""
    private var taskId = -1
    private var pkg: String? = null
    private var web = false

    /** Sees every state before it is published: a takeover wait opens, anything else closes it. */
    suspend fun onState(state: TaskState) = lock.withLock {
        if (state is TaskState.WaitingTakeover) {
            if (waitKey == null) {
                waitKey = ++keys
                reason = state.reason
                _problem.value = null
                queue.join(this)
                onChange()
            }
        } else if (waitKey != null && !handedOver) {
            close()
        }
    }

    /** The user takes the screen; only the front of the queue may. */
    suspend fun takeOver(key: Int?) = lock.withLock {
        val wait = waitKey ?: return@withLock
        if (!current(key) || handedOver || !queue.isFirst(this)) return@withLock
        if (port.webBusy()) {
            setProblem(Problem.WebBusy)
            return@withLock
        }
        val shown = port.showWeb(reason, wait)
        if (shown != null) {
            web = true
            _problem.value = null
            _stage.value = Stage.HandedOver
            onChange()
            return@withLock
        }
        val task = port.targetTask().takeIf { it >= 0 } ?: port.agentTopTask()?.takeIf { it >= 0 } ?: -1
        val name = (if (task >= 0) port.packageOf(task) else null) ?: port.targetPackage()
        if (task < 0 || (port.displayOf(task) != 0 && !port.moveToMain(task))) {
            setProblem(Problem.MoveToMainFailed)
            return@withLock
        }
        taskId = task
        pkg = name
        name?.let {
            port.watchInput(it)
            port.setSound(it, true)
        }
        _problem.value = null
        _stage.value = Stage.HandedOver
        onChange()
    }

    suspend fun handBack(key: Int?) = finish(key, HandBack.Kind.HandedBack)

    suspend fun finishedMyself(key: Int?) = finish(key, HandBack.Kind.FinishedByUser)

    suspend fun skip(key: Int?) = finish(key, HandBack.Kind.Skipped)

    suspend fun putAside(key: Int?) = finish(key, HandBack.Kind.PutAside)

    /** The run is cancelled: give the screen back as it is and stop the run. */
    suspend fun cancel() {
        lock.withLock {
            if (handedOver && !web && taskId >= 0) port.moveBack(taskId)
            release()
            close()
        }
        port.cancel()
    }

    /** This takeover moved to the front of the queue. */
    fun reachedFront() = onChange()

    private suspend fun finish(key: Int?, kind: HandBack.Kind) = lock.withLock {
        if (waitKey == null || !current(key)) return@withLock
        var detail: String? = null
        if (handedOver) {
            val activity = if (web) {
                port.returnWeb(kind == HandBack.Kind.HandedBack || kind == HandBack.Kind.FinishedByUser)
            } else {
                port.handoverActivity()
            }
            // Put aside leaves the app with the user; every other end takes the task back.
            if (!web && kind != HandBack.Kind.PutAside && taskId >= 0 && !port.moveBack(taskId)) {
                setProblem(Problem.MoveBackFailed)
                return@withLock
            }
            detail = activity?.let { describe(it) }
            release()
        }
        close()
        port.resume(HandBack(kind, detail))
    }

    private fun describe(a: HandoverActivity): String =
        listOfNotNull("${a.inputCount} inputs", a.stoppedAt?.let { "stopped at $it" }).joinToString(", ")

    /** A null key means the open wait; any other must match it. */
    private fun current(key: Int?) = key == null || key == waitKey

    private fun release() {
        port.stopWatching()
        pkg?.let { port.setSound(it, false) }
        pkg = null
        taskId = -1
        web = false
    }

    private fun close() {
        waitKey = null
        _problem.value = null
        _stage.value = Stage.None
        queue.leave(this)
        onChange()
    }

    private fun setProblem(p: Problem) {
        _problem.value = p
        onChange()
    }
}
