/*
 * Connects a takeover session to the running task. Phone queries about tasks, packages and
 * displays go through the run's shell and return -1 or null when the run has no phone side. Task
 * moves go through the run's own move helpers. watchInput, handoverActivity and stopWatching share
 * the counting-job and counter references, so watchInput must run first and stopWatching clears
 * both. resume and cancel act on the run's inbox, and the web methods switch to the main thread to
 * show, await or end the web handover.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.takeover.HandoverActivity
import com.pelberio.mika.takeover.HandoverActivityCounter
import com.pelberio.mika.takeover.TakeoverPort
import com.pelberio.mika.takeover.stoppedAt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Task-side [TakeoverPort] used while the user takes over the phone or the web page. */
class TaskRunHandoverPort(
    private val taskRun: TaskRun,
    private val counting: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val counter: Ref.ObjectRef<HandoverActivityCounter?>,
    private val webStack: Ref.ObjectRef<WebStack?>,
    private val tools: ToolDispatcher,
) : TakeoverPort {

    override suspend fun agentTopTask(): Int? {
        // Returns -1 rather than null when there is no phone side or no current display.
        val side = taskRun.phone ?: return -1
        val d = side.display.current ?: return -1
        return taskRun.executeIo(-1) { side.shell.topTaskId(d.displayId) }
    }

    override suspend fun targetTask(): Int = taskRun.phone?.screen?.target?.value?.taskId ?: -1

    override fun targetPackage(): String? = taskRun.phone?.screen?.target?.value?.packageName

    override suspend fun packageOf(taskId: Int): String? {
        val p = taskRun.phone ?: return null
        return taskRun.executeIo(null) { p.shell.packageOfTask(taskId) }
    }

    override suspend fun displayOf(taskId: Int): Int? {
        val side = taskRun.phone ?: return -1
        return taskRun.executeIo(-1) { side.shell.displayOfTask(taskId) }
    }

    override suspend fun moveToMain(taskId: Int): Boolean = taskRun.moveTask(taskId, 0)

    override suspend fun moveBack(taskId: Int): Boolean = taskRun.moveBackToAgent(taskId)

    override fun setSound(packageName: String, on: Boolean) {
        val p = taskRun.phone ?: return
        // A user id is copied only when the current target app is this package; otherwise null is
        // passed to the audio calls.
        val userId = p.screen.target.value?.takeIf { it.packageName == packageName }?.let { taskRun.copyUser(it.userId) }
        // Turning sound on releases the package's audio and only logs if that fails; turning it
        // off records the package as opened.
        if (on) {
            if (!p.audio.release(packageName, userId)) Log.w("MikaTask", "could not restore sound of $packageName for takeover")
        } else {
            p.audio.opened(packageName, userId)
        }
    }

    override fun unmute(packageName: String) {
        val p = taskRun.phone ?: return
        val userId = p.screen.target.value?.takeIf { it.packageName == packageName }?.let { taskRun.copyUser(it.userId) }
        if (!p.audio.unmute(packageName, userId)) Log.w("MikaTask", "could not restore sound of $packageName from pip takeover")
    }

    override fun watchInput(packageName: String) {
        // Cancels any earlier watcher so that only one collection job feeds a counter at a time.
        counting.element?.cancel()
        val c = HandoverActivityCounter(packageName)
        // The counter is stored even when there is no accessibility side, so handoverActivity
        // still reports for this package.
        counter.element = c
        val a11y = taskRun.phone?.a11y ?: return
        // UNDISPATCHED runs the body at once in the caller until its first suspension, so
        // collection starts before watchInput returns.
        counting.element = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            a11y.input.watchEvents().collect { e -> if (e.packageName == c.packageName) c.note(e) }
        }
    }

    override suspend fun handoverActivity(): HandoverActivity? {
        val c = counter.element ?: return null
        val pm = taskRun.service.packageManager
        // The app label becomes null if the package lookup throws, for example when the package is
        // not installed.
        val appName = runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
        }.getOrNull()
        val inputCount = c.inputCount
        return stoppedAt(taskRun.phone?.a11y?.let { taskRun.mainWindowTitle(it, c.packageName) }, appName, c.lastActivity)
            .let { HandoverActivity(inputCount, it) }
    }

    override fun stopWatching() {
        counting.element?.cancel()
        counting.element = null
        counter.element = null
    }

    override suspend fun resume(result: HandBack) {
        taskRun.inbox.send(RunInput.HandBack(result))
    }

    override fun cancel() {
        taskRun.inbox.cancel()
    }

    override suspend fun showWeb(reason: String, key: Int): Boolean? {
        val w = webStack.element ?: return null
        // A null result means web handover does not apply, either because there is no web stack or
        // because the tool surface is not "web".
        if (tools.surface != "web") return null
        val displayed = taskRun.takeoverMessage(taskRun._state.value)
        return withContext(Dispatchers.Main) {
            WebHandover.showReason(w, reason, displayed)
            // With a login open, this waits for it under key, then always ends the handover; the
            // result is true only if waiting did not throw. Otherwise it is simply true.
            if (WebHandover.loginOpen) {
                val r = runCatching { WebHandover.awaitLogin(w.hub, key) }
                WebHandover.end(w.webView)
                r.isSuccess
            } else true
        }
    }

    override fun webBusy(): Boolean = WebHandover.loginOpen

    override suspend fun returnWeb(loggedIn: Boolean): HandoverActivity? {
        val w = webStack.element ?: return null
        return withContext(Dispatchers.Main) { WebHandover.returnAfterLogin(w, loggedIn) }
    }
}
