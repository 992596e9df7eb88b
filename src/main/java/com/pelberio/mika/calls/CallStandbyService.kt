/*
 * Runs a foreground service that keeps incoming call standby and locked-device dialing alive in
 * the background. onStartCommand first promotes the service to the foreground with a "checking"
 * notice. It then asks CallRuntime's policy whether to stay, to report a failure through
 * onStandbyStartFailed, or to stop. Once a start is accepted, it registers with the runtime and
 * launches one collector that passes runtime state through StandbyNoticeMapper into
 * StandbyNoticePoster, which reposts the notice or stops the service. stickyAutoAnswer is shared
 * with the mapper, and onDestroy cancels the collector before it unregisters from the runtime.
 */
package com.pelberio.mika.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CallStandbyService : Service() {
    /**
     * Text for the ongoing notification. A non-null requestId marks a locked dial, which makes the
     * notice public and adds a cancel action.
     */
    internal data class Notice(
        val summary: String,
        val requestId: String?,
    )

    /**
     * A main-thread scope, so state collection and notification posting run on the service's
     * thread. SupervisorJob stops one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var statusJob: Job? = null
    /**
     * True once startForeground has succeeded. Later starts skip promotion because the service is
     * already in the foreground.
     */
    private var promoted = false
    /**
     * The latest runtime seen by onStartCommand. onDestroy notifies it and then clears it.
     */
    private var runtime: CallRuntime? = null
    // Set when a start is accepted; cleared by revokeIncomingAuthorization().
    internal var stickyAutoAnswer = false
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("NotificationPermissionRequired", "DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as? MikaApp
        val calls = app?.calls
        runtime = calls
        // A start counts as explicit only when it carries ACTION_START and the runtime still has
        // that request id pending. Stale or foreign intents do not count.
        val explicitStart = intent?.action == ACTION_START &&
                calls?.isStandbyStartRequested(intent.getStringExtra(EXTRA_REQUEST_ID)) == true
        val canNotify = notificationsAvailable(this, createChannel = true)
        if (!promoted) {
            // Promotion comes before any policy check, so the service is in the foreground even
            // when it is about to stop. Any exception leaves promoted false.
            promoted = runCatching {
                val checking = getString(R.string.calls_standby_checking)
                val notification = notification(Notice(checking, null))
                // Android 14 and later need an explicit foreground service type, so special use is
                // passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    )
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            }.isSuccess
        }
        if (!promoted) {
            // A null intent is a system restart after START_STICKY, so it is reported like an
            // explicit start. Other intents fail without a report.
            if (explicitStart || intent == null) {
                calls?.onStandbyStartFailed(getString(R.string.calls_standby_start_blocked))
            }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Reads as calls == null or (an intent is present but is not an accepted explicit start).
        // Such extra starts never change the policy.
        if (calls == null || intent != null && !explicitStart) {
            // An incoming standby that was already accepted keeps running and stays restartable.
            if (stickyAutoAnswer && calls?.hasAuthorizedIncomingStandby() == true) {
                return START_STICKY
            }
            // A locked dial in progress whose collector is already running keeps the service alive
            // without stopSelf, but not sticky.
            if (calls?.hasLockedDialForegroundWork() == true && statusJob != null) {
                return START_NOT_STICKY
            }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Incoming standby needs authorization plus one of these: a system restart, a pending
        // incoming request, or an earlier accepted sticky start.
        val policyAllowsStart =
            calls.hasAuthorizedIncomingStandby() &&
                (intent == null || calls.isIncomingStandbyStartRequested() || stickyAutoAnswer)
        // Parsed as !canNotify or (!policyAllowsStart and (restart or no locked dial work)).
        // Example: an explicit start with no incoming authorization and a pending locked dial
        // gives false or (true and false), which is false, so the service continues in non-sticky
        // locked-dial mode.
        if (!canNotify || !policyAllowsStart && (intent == null || !calls.hasLockedDialForegroundWork())) {
            calls.onStandbyStartFailed(
                getString(
                    if (canNotify) R.string.calls_standby_not_ready
                    else R.string.calls_standby_notifications_required
                )
            )
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Set only after all checks pass. The mapper reads it to decide whether standby alone
        // justifies a notice.
        stickyAutoAnswer = policyAllowsStart
        calls.onStandbyStarted(this)
        // Repeat starts reuse the single collector, so each state is not posted twice.
        if (statusJob == null) {
            statusJob = scope.launch {
                calls.state.collect(
                    StandbyNoticeMapper(
                        StandbyNoticePoster(this@CallStandbyService, this),
                        calls,
                        this@CallStandbyService
                    )
                )
            }
        }
        // Only incoming standby asks the system to restart the service.
        return if (policyAllowsStart) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling first stops the collector before the runtime learns that the service is gone.
        scope.cancel()
        runtime?.onStandbyStopped(this)
        runtime = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Only clears the flag. On the next state emission the mapper yields null unless locked dial
     * work remains, and the poster then stops the service.
     */
    internal fun revokeIncomingAuthorization() {
        stickyAutoAnswer = false
    }

    @Suppress("DEPRECATION")
    internal fun notification(notice: Notice): Notification {
        // Tapping the notification opens the calls screen. The request code equals
        // NOTIFICATION_ID, and FLAG_UPDATE_CURRENT refreshes the extras of any earlier
        // PendingIntent.
        val open = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            Intent(this, com.pelberio.mika.ui.MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("open_calls", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(notice.summary)
            .setContentIntent(open)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(
                if (notice.requestId == null) Notification.VISIBILITY_PRIVATE
                else Notification.VISIBILITY_PUBLIC
            )
            .setOnlyAlertOnce(true)
            .setOngoing(true)
        // On Android 12 and later the notice is shown at once instead of after the system's
        // deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE
            )
        }
        // The request id goes into the intent data, so each locked dial gets a distinct
        // PendingIntent even with request code 0.
        notice.requestId?.let { id ->
            val cancel = PendingIntent.getBroadcast(
                this,
                0,
                android.content.Intent(
                    this,
                    com.pelberio.mika.calls.CallNotificationAction::class.java
                ).setAction("com.pelberio.mika.calls.CANCEL_LOCKED_DIAL")
                    .setData(android.net.Uri.fromParts("mika-locked-dial", id, null)),
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.calls_device_locked_dial_cancel),
                    cancel
                ).build()
            )
        }
        return builder.build()
    }

    companion object {
        const val CHANNEL = "mika_call_standby"
        private const val ACTION_START = "com.pelberio.mika.calls.START_STANDBY"
        private const val EXTRA_REQUEST_ID = "standby_start_id"
        /**
         * StandbyNoticePoster posts under the same literal id, so its posts replace this
         * notification.
         */
        private const val NOTIFICATION_ID = 90118

        /**
         * A null requestId is still put as an extra. isStandbyStartRequested then decides whether
         * the start counts.
         */
        internal fun startIntent(context: Context, requestId: String? = null): Intent =
            Intent(context, CallStandbyService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_REQUEST_ID, requestId)

        /**
         * True only when app notifications are enabled and the channel exists with an importance
         * above none. Any exception yields false.
         */
        internal fun notificationsAvailable(
            context: Context,
            createChannel: Boolean = false
        ): Boolean = runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
                ?: return@runCatching false
            // Only onStartCommand creates the channel. The mapper passes false and only checks it.
            if (createChannel) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        context.getString(R.string.calls_background_service),
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        setSound(null, null)
                        enableVibration(false)
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                )
            }
            // A missing channel gives null, which is not equal to true, so it counts as
            // unavailable.
            manager.areNotificationsEnabled() &&
                manager.getNotificationChannel(CHANNEL)?.let {
                    it.importance != NotificationManager.IMPORTANCE_NONE
                } == true
        }.getOrDefault(false)
    }
}
