/*
 * Builds a TakeoverPort that moves app tasks between the agent display and the main display,
 * answers task and target queries, and counts the user's input while they hold the screen. Shell
 * calls run on the IO dispatcher, and any thrown error becomes -1, null or false. Target queries
 * read the screen's current target. watchInput must come before handoverActivity, because the
 * counter it creates is the only source of counts; stopWatching clears that counter.
 */
package com.pelberio.mika.mcp

import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.takeover.HandoverActivity
import com.pelberio.mika.takeover.HandoverActivityCounter
import com.pelberio.mika.takeover.TakeoverPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 把 [IMikaShell] 的任务查询 / 移任务 + [AndroidScreen] 的"目标任务"查询包成 [TakeoverPort]。
 *
 * - `agentDisplayId` 每次用到时重新取值；值 <0 → 视为无效，相应动作返 -1 / false。
 * - `scope` 给 [watchInput] 启 collector（由 stopWatching 取消），输入事件累加进
 *   [HandoverActivityCounter]。
 * - 移任务目的地：to=0 转移到主屏，to=agentDisplayId 拉回 AgentVD；
 *   setSound 为 no-op。
 */
internal fun phoneTakeoverPort(
    shell: IMikaShell,
    screen: AndroidScreen,
    a11y: ScreenAccessibility,
    agentDisplayId: () -> Int,
    scope: CoroutineScope,
    onResume: (HandBack) -> Unit,
    onCancel: () -> Unit,
): TakeoverPort =
    object : TakeoverPort {
        // Null before watchInput and after stopWatching, which makes handoverActivity return null.
        private var counter: HandoverActivityCounter? = null
        private var counting: Job? = null

        override suspend fun agentTopTask(): Int =
            withContext(Dispatchers.IO) {
                // Any negative agent id returns -1 without calling the shell; the id is read fresh
                // on each call.
                val d = agentDisplayId().takeIf { it >= 0 } ?: return@withContext -1
                runCatching { shell.topTaskId(d) }.getOrElse { -1 }
            }

        // Returns -1 when the screen currently has no target.
        override suspend fun targetTask(): Int =
            screen.target.value?.taskId ?: -1

        override fun targetPackage(): String? =
            screen.target.value?.packageName

        override suspend fun packageOf(taskId: Int): String? =
            withContext(Dispatchers.IO) {
                runCatching { shell.packageOfTask(taskId) }.getOrNull()
            }

        override suspend fun displayOf(taskId: Int): Int =
            withContext(Dispatchers.IO) {
                runCatching { shell.displayOfTask(taskId) }.getOrDefault(-1)
            }

        // Destination 0 is the main display; the shell's result is returned unchanged.
        override suspend fun moveToMain(taskId: Int) =
            moveTask(agentDisplayId, screen, shell, taskId, to = 0)

        override suspend fun moveBack(taskId: Int): Boolean {
            // A negative agent id returns false before any move is tried.
            val agent = agentDisplayId().takeIf { it >= 0 } ?: return false
            return moveTask(agentDisplayId, screen, shell, taskId, to = agent)
        }

        // 保留 no-op。
        @Suppress("UNUSED_PARAMETER")
        override fun setSound(packageName: String, on: Boolean) { /* no-op */ }

        // Cancelling the previous job first keeps one collector per counter, and each call
        // replaces the counter, so counts restart for the new package.
        override fun watchInput(packageName: String) {
            counting?.cancel()
            val c = HandoverActivityCounter(packageName).also { counter = it }
            // UNDISPATCHED：先同步进入 collect 再返回。
            counting = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // 只收 display 0 的事件。
                a11y.eventsFor(0).collect { e ->
                    c.onEvent(
                        0,
                        e.packageName,
                        e.eventType,
                        e.className,
                        e.eventTime,
                        e.windowId to e.source?.hashCode(),
                    )
                }
            }
        }

        // Returns a snapshot of the count and last activity at call time, not a live view.
        override suspend fun handoverActivity(): HandoverActivity? =
            counter?.let { HandoverActivity(it.inputCount, it.lastActivity) }

        override fun stopWatching() {
            // Clearing the counter as well as the job makes later handoverActivity calls return
            // null.
            counting?.cancel(); counting = null; counter = null
        }

        override suspend fun resume(result: HandBack) = onResume(result)

        override fun cancel() = onCancel()
    }

private suspend fun moveTask(
    agentDisplayId: () -> Int,
    screen: AndroidScreen,
    shell: IMikaShell,
    taskId: Int,
    to: Int,
): Boolean {
    // An exception from the shell counts as a failed move. awaitContent runs only on success when
    // the destination equals the agent id read again afterwards, so a move to 0 waits only if the
    // agent id is itself 0.
    val moved = withContext(Dispatchers.IO) {
        runCatching { shell.moveTask(taskId, to) }.getOrDefault(false)
    }
    // 拉回 AgentVD 后先等目标 App 在屏上出内容再返回。
    if (moved && to == agentDisplayId()) screen.awaitContent()
    return moved
}
