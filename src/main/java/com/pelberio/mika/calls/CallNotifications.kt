/*
 * Posts the notification that accompanies an AI-handled call. While the AI works it shows one
 * ongoing notice with an action that hands the call back (or cancels the pending answer);
 * handoff() replaces it with a plain notice that the system dialer continues the call, and
 * clear() removes it. ready() tells whether such notices can be seen at all.
 */
package com.pelberio.mika.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelberio.mika.R

internal class CallNotifications(context: Context) {
    private val app = context.applicationContext
    private val manager: NotificationManager? get() = app.getSystemService(NotificationManager::class.java)

    fun ready(): Boolean = runCatching {
        val m = manager ?: return false
        channel(m)
        m.areNotificationsEnabled() &&
            m.getNotificationChannel(CHANNEL)?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
    }.getOrDefault(false)

    /** Shows [text] for the work [workId]; false when the notice cannot be posted. */
    fun show(workId: String, text: String, incoming: Boolean): Boolean = runCatching {
        if (!ready()) return false
        val action = PendingIntent.getBroadcast(
            app,
            0,
            Intent(app, CallNotificationAction::class.java)
                .setAction(CallNotificationAction.TAKE_OVER)
                .setData(Uri.fromParts("mika-call-work", workId, null)),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = builder(text)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(null, if (incoming) "取消 AI 接听" else "接管通话", action).build(),
            )
            .build()
        checkNotNull(manager).notify(NOTIFICATION_ID, notification)
        true
    }.getOrDefault(false)

    fun handoff() {
        runCatching {
            checkNotNull(manager).notify(
                NOTIFICATION_ID,
                builder("AI 已退出，通话由系统电话继续").setAutoCancel(true).build(),
            )
        }
    }

    fun clear() {
        runCatching { manager?.cancel(NOTIFICATION_ID) }
    }

    private fun builder(text: String): Notification.Builder {
        val open = PendingIntent.getActivity(
            app,
            NOTIFICATION_ID,
            Intent(app, com.pelberio.mika.ui.MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("open_calls", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(app.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
    }

    private fun channel(m: NotificationManager) {
        if (m.getNotificationChannel(CHANNEL) != null) return
        m.createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.calls_title), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    companion object {
        const val CHANNEL = "mika_calls"
        private const val NOTIFICATION_ID = 90117
    }
}
