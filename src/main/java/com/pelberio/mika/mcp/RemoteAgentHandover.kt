/*
 * Hands the phone to the user during a remote-agent session. When the remote agent calls
 * hand_to_user, handOver opens a takeover wait on the shared takeover queue, shows a notification
 * whose actions come back through TakeoverActivity (marked with the remote_agent_mcp side), and
 * suspends until the user hands back, finishes, skips or puts the task aside. Live handovers are
 * registered so handleIntent can route those actions; dispose cancels any open wait and
 * unregisters.
 */
package com.pelberio.mika.mcp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.takeover.TakeoverActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class RemoteAgentHandover(
    private val app: MikaApp,
    shell: IMikaShell,
    screen: AndroidScreen,
    a11y: ScreenAccessibility,
    agentDisplayId: () -> Int,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var pending: CompletableDeferred<HandBack>? = null
    private val notificationId = NOTIFICATION_BASE + ids++

    private val takeover = Takeover(
        phoneTakeoverPort(
            shell, screen, a11y, agentDisplayId, scope,
            onResume = { back -> pending?.complete(back) },
            onCancel = { pending?.complete(HandBack(HandBack.Kind.Skipped, "cancelled")) },
        ),
        app.resourceScheduler.takeoverQueue,
        onChange = { notifyUser() },
    )

    init {
        live.add(this)
    }

    @Volatile private var reason = ""

    /** Opens a takeover wait for [reason] and returns how the user ended it. */
    suspend fun handOver(reason: String, message: String): HandBack {
        val wait = CompletableDeferred<HandBack>()
        pending = wait
        this.reason = reason
        takeover.onState(TaskState.WaitingTakeover(reason, message))
        return try {
            wait.await()
        } finally {
            pending = null
            takeover.onState(TaskState.Running(0, ""))
            app.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
        }
    }

    /** Ends any open wait and forgets this handover. */
    fun dispose() {
        live.remove(this)
        runBlocking { if (takeover.waitKey != null) takeover.cancel() }
        pending?.complete(HandBack(HandBack.Kind.Skipped, "session closed"))
        app.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
        scope.cancel()
    }

    private fun notifyUser() {
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        val key = takeover.waitKey
        if (key == null) {
            manager.cancel(notificationId)
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.companion_home_remote_mcp), NotificationManager.IMPORTANCE_HIGH),
        )
        val builder = Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(app.getString(R.string.companion_home_remote_mcp))
            .setContentText(reason)
            .setOngoing(true)
        val actions = if (takeover.handedOver) listOf(HAND_BACK, FINISHED_MYSELF) else listOf(TAKE_OVER, SKIP)
        actions.forEachIndexed { i, action ->
            val intent = Intent(app, TakeoverActivity::class.java).setAction(action)
                .putExtra(EXTRA_WAIT_KEY, key)
                .putExtra(EXTRA_RUN, SIDE)
            val pi = PendingIntent.getActivity(
                app, notificationId * 8 + i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(Notification.Action.Builder(null, action.substringAfterLast('.').lowercase(), pi).build())
        }
        manager.notify(notificationId, builder.build())
    }

    private fun route(action: String?, key: Int?) {
        scope.launch {
            when (action) {
                TAKE_OVER -> takeover.takeOver(key)
                HAND_BACK -> takeover.handBack(key)
                SKIP -> takeover.skip(key)
                FINISHED_MYSELF -> takeover.finishedMyself(key)
            }
        }
    }

    companion object {
        private const val SIDE = "remote_agent_mcp"
        private const val CHANNEL = "mika_remote_agent"
        private const val NOTIFICATION_BASE = 5100
        private const val EXTRA_WAIT_KEY = "com.pelberio.mika.task.WAIT_KEY"
        private const val EXTRA_RUN = "com.pelberio.mika.task.RUN"
        private const val TAKE_OVER = "com.pelberio.mika.task.TAKE_OVER"
        private const val HAND_BACK = "com.pelberio.mika.task.HAND_BACK"
        private const val SKIP = "com.pelberio.mika.task.SKIP"
        private const val FINISHED_MYSELF = "com.pelberio.mika.task.FINISHED_MYSELF"
        private val live = CopyOnWriteArrayList<RemoteAgentHandover>()
        @Volatile private var ids = 0

        /**
         * Routes a takeover action from the notification to the handover whose wait carries
         * [requestKey] (or, without a key, to the one that is waiting).
         */
        fun handleIntent(context: Context, action: String?, requestKey: Int?) {
            val target = live.firstOrNull { h -> h.takeover.waitKey != null && (requestKey == null || h.takeover.waitKey == requestKey) }
                ?: return
            target.route(action, requestKey)
        }
    }
}
