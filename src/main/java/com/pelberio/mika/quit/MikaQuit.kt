/*
 * Stops the whole app in order: it records the quit flag, stops each module and owned service,
 * removes the calling activity's task, and clears notifications. It then kills the process after
 * an 800 ms delay on the main looper. The pending kill Runnable is shared state between quit and
 * resume. Calling resume inside that delay cancels the kill, and if the flag was set, it clears
 * the flag and restarts the capsule and hosted features.
 */
package com.pelberio.mika.quit

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.sandbox.RuntimePreparer
import com.pelberio.mika.mcp.McpService
import com.pelberio.mika.sandbox.SandboxService
import com.pelberio.mika.settings.ChatGptSignInService
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.wechat.WechatService

/**
 * 全局"退出 Mika"编排：记下退出请求，停止各模块与服务，收掉整个 task，取消通知，稍后结束进程。
 */
object MikaQuit {

    /**
     * 退出步骤：
     *   1. 记下退出请求
     *   2. 停止各模块和所有 Mika 拥有的服务
     *   3. activity 从 Task Manager 移除
     *   4. Mika 自己的通知全部取消，延迟后结束进程
     *
     * 一律 runCatching，其中任何一步的异常都不应阻止退出。
     */
    fun quit(context: Context) {
        val app = context.applicationContext as MikaApp
        // This is set first and outside runCatching, so the request is recorded before any stop
        // step runs, and resume can later tell a quit happened.
        FeatureFlags.get(app).setQuitRequested(true)

        runCatching { app.capsule.stopNow() }
        runCatching { TriggerRuntime.suspendAlarms(app) }
        runCatching { RuntimePreparer.stop(app) }
        runCatching { app.wechat.stop() }
        runCatching { app.mcp.stopServer() }
        runCatching { app.chatGptSignIn.cancel() }
        runCatching { app.stopService(Intent(app, TaskService::class.java)) }
        runCatching { app.stopService(Intent(app, McpService::class.java)) }
        runCatching { app.stopService(Intent(app, WechatService::class.java)) }
        runCatching { app.stopService(Intent(app, SandboxService::class.java)) }
        runCatching { app.stopService(Intent(app, ChatGptSignInService::class.java)) }
        (context as? Activity)?.finishAndRemoveTask()
        runCatching { app.getSystemService(NotificationManager::class.java)?.cancelAll() }
        scheduleExit(app)
    }

    /**
     * 取消待执行的进程退出；若之前请求过退出，则清除该标记并恢复胶囊与托管能力。
     */
    fun resume(context: Context) {
        // The pending kill is cancelled even when no quit flag is set, so resume always stops a
        // scheduled exit.
        exit?.let { handler.removeCallbacks(it) }
        exit = null
        val app = context.applicationContext as MikaApp
        val flags = FeatureFlags.get(app)
        // After the first resume clears the flag, later calls return here without resuming the
        // capsule a second time.
        if (!flags.quitRequested()) return
        flags.setQuitRequested(false)
        app.capsule.resume()
        app.resumeAfterQuit()
    }

    private fun scheduleExit(app: MikaApp) {
        // Any earlier pending exit is removed first, so calling quit twice restarts the 800 ms
        // delay instead of scheduling two kills.
        exit?.let(handler::removeCallbacks)
        val task = Runnable {
            exit = null
            // Notifications are cancelled again just before the kill, clearing any posted during
            // the delay.
            app.getSystemService(NotificationManager::class.java)?.cancelAll()
            Process.killProcess(Process.myPid())
        }
        exit = task
        handler.postDelayed(task, EXIT_DELAY_MS)
    }

    private const val EXIT_DELAY_MS = 800L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending kill Runnable, or null when none is scheduled; both quit and resume read
     * and replace it.
     */
    private var exit: Runnable? = null
}
