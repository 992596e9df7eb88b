/*
 * Builds the attention notification for a run waiting on a confirmation, with Allow and Deny
 * buttons that go back to the service carrying the request key, so an answer from an old
 * notification cannot approve a newer request. Also turns package names into app labels.
 */
package com.pelberio.mika.confirm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr

/** 确认通知。 */
object ConfirmationNotifier {
    /** Must match the extra TaskService reads the request key from. */
    private const val EXTRA_REQUEST = "confirmation_request"

    /** The key of the request [state] waits on. */
    fun requestKey(state: TaskState.WaitingConfirmation): Int = state.request.hashCode()

    /** The app's label, or the package name when it has none or is not installed. */
    fun appLabel(context: Context, packageName: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrDefault(packageName)

    /**
     * Approve and decline use request codes [requestBase] + 8 and + 9; [extra] addresses the run.
     */
    fun build(
        context: Context,
        channel: String,
        state: TaskState.WaitingConfirmation,
        service: Class<out Service>,
        approveAction: String,
        declineAction: String,
        contentIntent: PendingIntent,
        requestBase: Int,
        extra: Pair<String, String>,
        quiet: Boolean,
    ): Notification {
        val key = requestKey(state)
        fun answer(action: String, code: Int) = PendingIntent.getService(
            context, requestBase + code,
            Intent(context, service).setAction(action)
                .putExtra(EXTRA_REQUEST, key)
                .putExtra(extra.first, extra.second),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = ConfirmationCopy.body(state.request, appLabel(context, state.request.app))
        val b = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(ConfirmationCopy.title(state.request))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .addAction(Notification.Action.Builder(null, tr(R.string.decision_allow), answer(approveAction, 8)).build())
            .addAction(Notification.Action.Builder(null, tr(R.string.decision_deny), answer(declineAction, 9)).build())
        if (quiet) b.setOnlyAlertOnce(true).setSilent(true)
        return b.build()
    }
}
