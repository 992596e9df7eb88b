/*
 * Builds the single teach recording notification and keeps it in step with the teach phase. show
 * posts it only for Recording or Paused, with a Pause or Resume action plus End and Discard. Those
 * actions broadcast to TeachReceiver, and any other phase cancels the notification. Tapping the
 * body opens the app with an open_teach extra.
 */
package com.pelberio.mika.teach

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.pelberio.mika.R
import com.pelberio.mika.core.teach.TeachPhase
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService

/** Recording indicator + controls. Shown from Recording through Paused only; cancelled otherwise. */
object TeachNotifier {
    private const val CHANNEL = "teach"
    /**
     * A fixed id means each show replaces the previous notification, and cancel removes it.
     */
    private const val ID = 7
    const val END = "com.pelberio.mika.teach.END"
    const val PAUSE = "com.pelberio.mika.teach.PAUSE"
    const val RESUME = "com.pelberio.mika.teach.RESUME"
    const val DISCARD = "com.pelberio.mika.teach.DISCARD"

    /** Best-effort: a notify failure is swallowed, so this never throws into a caller. */
    fun tryShow(context: Context, phase: TeachPhase) { runCatching { show(context, phase) } }

    /** Shown while [phase] is Recording or Paused; hidden otherwise. */
    fun show(context: Context, phase: TeachPhase) {
        if (phase != TeachPhase.Recording && phase != TeachPhase.Paused) {
            cancel(context); return
        }
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Registering the channel on every show is harmless; the system keeps an existing
        // channel's importance.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tr(R.string.teach_channel), NotificationManager.IMPORTANCE_LOW))
        val recording = phase == TeachPhase.Recording
        val b = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(if (recording) R.string.teach_learning else R.string.teach_paused))
            .setContentText(tr(R.string.teach_notification))
            .setOngoing(recording)
            .setContentIntent(open(context))
        if (recording) {
            b.addAction(action(context, PAUSE, tr(R.string.teach_pause), 1))
        } else {
            b.addAction(action(context, RESUME, tr(R.string.teach_resume), 2))
        }
        b.addAction(action(context, END, tr(R.string.teach_end), 3))
        // End and Discard appear in both phases, and request codes 1 to 4 give each action its own
        // PendingIntent.
        b.addAction(action(context, DISCARD, tr(R.string.teach_discard), 4))
        nm.notify(ID, b.build())
    }

    fun cancel(context: Context) =
        context.getSystemService(NotificationManager::class.java)?.cancel(ID)

    private fun action(context: Context, name: String, title: String, request: Int): Notification.Action {
        val intent = Intent(context, TeachReceiver::class.java).setAction(name)
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates its extras.
        // FLAG_IMMUTABLE stops other apps from filling in the intent.
        val pending = PendingIntent.getBroadcast(
            context,
            request,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_notification),
            title,
            pending,
        ).build()
    }

    /**
     * Request code 5 keeps the content intent apart from the action request codes.
     */
    private fun open(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            5,
            TaskService.openAppIntent(context).putExtra("open_teach", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
