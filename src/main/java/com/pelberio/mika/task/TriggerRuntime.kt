/*
 * Runs the scheduled plans on the device. Plans (TriggerDefinition) and the history of their due
 * windows (TriggerWindow) are JSON files under filesDir; each enabled plan has one AlarmManager
 * alarm at its next due time, exact when the app may set exact alarms. When an alarm fires the
 * window is claimed and the plan acts: a reminder is posted as a notification, a conditional plan
 * starts a check run through TaskService, any other plan starts its goal; then the plan moves to
 * its next time (a one-time plan switches off). Check and action runs report back through
 * checked, delivered and actionFailed, which settle the window. The same plans are administered
 * per conversation through ScheduleAdmin for the schedule_task tool. At app start the time zone
 * is synced and every alarm re-armed; quitting suspends them.
 */
package com.pelberio.mika.task

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.app.Notification
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.ConditionNotify
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.trigger.ScheduleAdmin
import com.pelberio.mika.core.trigger.Scheduled
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerWindow
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.core.trigger.nextCalendarAt
import com.pelberio.mika.i18n.tr
import java.io.File
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The plans of one app, administered conversation by conversation. */
class TriggerRuntime(context: Context) : ScheduleAdmin {
    private val app = context.applicationContext

    override fun list(threadId: String): List<TriggerDefinition> = list(app).filter { it.threadId == threadId }

    override fun edit(
        threadId: String,
        id: String,
        transform: (TriggerDefinition) -> TriggerDefinition,
    ): ScheduleAdmin.Edited? = synchronized(LOCK) {
        val current = find(threadId, id) ?: return null
        val edited = transform(current).copy(id = current.id, threadId = current.threadId)
        ScheduleAdmin.Edited(edited, schedule(app, edited, overwrite = true))
    }

    override fun setEnabled(threadId: String, id: String, enabled: Boolean): Boolean {
        val plan = find(threadId, id) ?: return false
        if (plan.enabled == enabled) return false
        setEnabled(app, id, enabled)
        return true
    }

    override fun remove(threadId: String, id: String): Boolean =
        find(threadId, id) != null && remove(app, id)

    override fun reschedule(threadId: String, id: String, atMs: Long): Boolean {
        val plan = find(threadId, id) ?: return false
        schedule(app, plan.copy(nextAtMs = atMs), overwrite = true)
        return true
    }

    override fun runNow(threadId: String, id: String): Boolean =
        find(threadId, id) != null && runNow(app, id)

    private fun find(threadId: String, id: String) = list(threadId).firstOrNull { it.id == id }

    /** Every plan and the recent windows, read together. */
    data class Snapshot(val triggers: List<TriggerDefinition>, val windows: List<TriggerWindow>)

    companion object {
        private val LOCK = Any()
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        private val plans = ListSerializer(TriggerDefinition.serializer())
        private val windowList = ListSerializer(TriggerWindow.serializer())
        private const val KEEP_WINDOWS = 200
        private const val EXTRA_ID = "trigger_id"
        private const val CHANNEL_REMINDER = "plan_reminder"

        private fun plansFile(c: Context) = File(c.applicationContext.filesDir, "triggers-v1.json")
        private fun windowsFile(c: Context) = File(c.applicationContext.filesDir, "trigger-windows-v1.json")

        private fun readPlans(c: Context): List<TriggerDefinition> = plansFile(c).takeIf { it.isFile }
            ?.let { f ->
                runCatching { json.decodeFromString(plans, f.readText()) }.getOrElse {
                    // An unreadable file is kept aside so the next write does not lose the plans in it.
                    runCatching { f.copyTo(File(f.path + ".unreadable"), overwrite = true) }
                    null
                }
            } ?: emptyList()

        private fun readWindows(c: Context): List<TriggerWindow> = windowsFile(c).takeIf { it.isFile }
            ?.let { f -> runCatching { json.decodeFromString(windowList, f.readText()) }.getOrNull() } ?: emptyList()

        private fun writeAtomically(file: File, text: String) {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
        }

        private fun writePlans(c: Context, list: List<TriggerDefinition>) =
            writeAtomically(plansFile(c), json.encodeToString(plans, list))

        private fun writeWindows(c: Context, list: List<TriggerWindow>) =
            writeAtomically(windowsFile(c), json.encodeToString(windowList, list.takeLast(KEEP_WINDOWS)))

        fun list(context: Context): List<TriggerDefinition> = synchronized(LOCK) { readPlans(context) }

        fun snapshot(context: Context): Snapshot = synchronized(LOCK) { Snapshot(readPlans(context), readWindows(context)) }

        /** Whether alarms can be exact; always before Android 12. */
        fun canScheduleExactly(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

        /** The system page where the user allows exact alarms for this app. */
        fun exactAlarmSettings(context: Context): Intent =
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * Stores [plan] and books its alarm. A plan whose id exists is refused unless [overwrite];
         * a disabled plan is stored without an alarm.
         */
        fun schedule(context: Context, plan: TriggerDefinition, overwrite: Boolean = false): Scheduled = synchronized(LOCK) {
            val all = readPlans(context)
            require(overwrite || all.none { it.id == plan.id }) { "plan ${plan.id} exists" }
            writePlans(context, all.filterNot { it.id == plan.id } + plan)
            arm(context, plan)
        }

        fun setEnabled(context: Context, id: String, enabled: Boolean): Unit = synchronized(LOCK) {
            val plan = readPlans(context).firstOrNull { it.id == id } ?: throw IllegalArgumentException("plan_not_found")
            // A one-time plan switched on again after its time has passed is due again right away.
            val next = if (enabled && plan.nextAtMs <= System.currentTimeMillis()) advance(plan, System.currentTimeMillis())
                ?: plan.copy(nextAtMs = System.currentTimeMillis() + 1_000) else plan
            schedule(context, next.copy(enabled = enabled), overwrite = true)
        }

        fun remove(context: Context, id: String): Boolean = synchronized(LOCK) {
            val all = readPlans(context)
            if (all.none { it.id == id }) return false
            cancelAlarm(context, id)
            writePlans(context, all.filterNot { it.id == id })
            true
        }

        /** Runs plan [id] now, outside its schedule, which stays as it is. */
        fun runNow(context: Context, id: String): Boolean = synchronized(LOCK) {
            val plan = readPlans(context).firstOrNull { it.id == id } ?: return false
            act(context, plan, System.currentTimeMillis())
            true
        }

        /** Called by the alarm: acts on plan [id] if it is due and moves it to its next time. */
        fun fire(context: Context, id: String): Unit = synchronized(LOCK) {
            val plan = readPlans(context).firstOrNull { it.id == id } ?: return
            val now = System.currentTimeMillis()
            if (!plan.enabled) return
            if (plan.nextAtMs > now) { arm(context, plan); return }
            // A plan meant for idle times waits while a task runs.
            if (plan.idleOnly && (context.applicationContext as? MikaApp)?.taskState?.busy?.value == true) {
                schedule(context, plan.copy(nextAtMs = now + IDLE_RETRY_MS), overwrite = true)
                return
            }
            act(context, plan, plan.nextAtMs)
            val next = advance(plan, now) ?: plan.copy(enabled = false)
            schedule(context, next, overwrite = true)
        }

        private const val IDLE_RETRY_MS = 10 * 60_000L

        /** The plan moved to its first due time after [now], or null when it does not repeat. */
        private fun advance(plan: TriggerDefinition, now: Long): TriggerDefinition? {
            val clocks = plan.calendarClocks()
            val zone = plan.calendarZone
            val interval = plan.intervalMs
            val next = when {
                clocks.isNotEmpty() && zone != null -> nextCalendarAt(clocks, zone, plan.calendarDays, now)
                interval != null -> plan.nextAtMs + interval * ((now - plan.nextAtMs) / interval + 1)
                else -> return null
            }
            return plan.copy(nextAtMs = next)
        }

        /** Claims the window of [plan] due at [dueAt] and starts what the plan does. */
        private fun act(context: Context, plan: TriggerDefinition, dueAt: Long) {
            val key = TriggerWindow.keyOf(plan.id, dueAt)
            val windows = readWindows(context)
            if (windows.any { it.key == key }) return
            val now = System.currentTimeMillis()
            val reminder = plan.reminderText
            val condition = plan.conditionGoal
            val cooldown = plan.cooldownMs
            val (state, reason) = when {
                reminder != null -> {
                    remind(context, plan, reminder)
                    TriggerWindowState.Delivered to null
                }
                condition != null && cooldown != null && plan.lastFiredAtMs != null &&
                    now < plan.lastFiredAtMs + cooldown -> TriggerWindowState.Skipped to "cooldown"
                condition != null -> {
                    TaskService.startTrigger(context, plan.goal, plan.threadId, key,
                        checkGoal = ConditionOutcome.checkGoal(condition, plan.lastValue), condition = condition)
                    TriggerWindowState.Dispatched to null
                }
                else -> {
                    TaskService.startTrigger(context, plan.goal, plan.threadId, key)
                    TriggerWindowState.Dispatched to null
                }
            }
            writeWindows(context, windows + TriggerWindow(plan.id, dueAt, state, reason, now))
        }

        private fun remind(context: Context, plan: TriggerDefinition, text: String) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_REMINDER, tr(R.string.drawer_plans), NotificationManager.IMPORTANCE_HIGH),
            )
            nm.notify(plan.id.hashCode(), Notification.Builder(context, CHANNEL_REMINDER)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(tr(R.string.drawer_plans))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(TaskService.openApp(context, plan.threadId))
                .setAutoCancel(true)
                .build())
        }

        /** A check run finished: on a met condition the action may start in the same window. */
        fun checked(context: Context, windowKey: String, actionGoal: String, threadId: String, outcome: ConditionOutcome): Unit =
            synchronized(LOCK) {
                val window = readWindows(context).firstOrNull { it.key == windowKey } ?: return
                val plan = readPlans(context).firstOrNull { it.id == window.triggerId }
                val now = System.currentTimeMillis()
                when (outcome) {
                    is ConditionOutcome.Error -> settle(context, windowKey, TriggerWindowState.Failed, outcome.reason)
                    is ConditionOutcome.NotMet -> {
                        plan?.let { schedule(context, it.copy(lastConditionMet = false, lastValue = outcome.value ?: it.lastValue), overwrite = true) }
                        settle(context, windowKey, TriggerWindowState.Skipped, "condition_not_met")
                    }
                    is ConditionOutcome.Met -> {
                        val fires = plan == null || plan.notifyWhen == ConditionNotify.EachTimeMet || plan.lastConditionMet != true
                        plan?.let {
                            schedule(context, it.copy(
                                lastConditionMet = true,
                                lastValue = outcome.value ?: it.lastValue,
                                baselineValue = if (it.baselineValue == null) outcome.value else it.baselineValue,
                                baselineAtMs = if (it.baselineAtMs == null) now else it.baselineAtMs,
                                lastFiredAtMs = if (fires) now else it.lastFiredAtMs,
                            ), overwrite = true)
                        }
                        if (fires && actionGoal.isNotBlank()) {
                            TaskService.startTrigger(context, actionGoal, threadId, windowKey)
                            settle(context, windowKey, TriggerWindowState.ActionDispatched, null)
                        } else settle(context, windowKey, TriggerWindowState.Skipped, "unchanged")
                    }
                }
            }

        /** The window's run delivered its result. */
        fun delivered(context: Context, windowKey: String): Unit =
            synchronized(LOCK) { settle(context, windowKey, TriggerWindowState.Delivered, null) }

        /** The window's run ended without doing its work. */
        fun actionFailed(context: Context, windowKey: String, reason: String): Unit =
            synchronized(LOCK) { settle(context, windowKey, TriggerWindowState.Failed, reason) }

        /** Settles window [windowKey] after recovery found its run interrupted. */
        fun recordOutcome(context: Context, windowKey: String, outcome: TriggerWindowState): Unit =
            synchronized(LOCK) { settle(context, windowKey, outcome, null) }

        private fun settle(context: Context, windowKey: String, state: TriggerWindowState, reason: String?) {
            val windows = readWindows(context)
            if (windows.none { it.key == windowKey }) return
            writeWindows(context, windows.map {
                if (it.key == windowKey) it.copy(state = state, reason = reason, updatedAtMs = System.currentTimeMillis()) else it
            })
        }

        /**
         * Moves calendar plans kept in the device's previous zone to its current zone, so "09:00"
         * stays 09:00 where the user is; plans set to another zone keep it.
         */
        fun syncTimeZone(context: Context): Unit = synchronized(LOCK) {
            val prefs = context.getSharedPreferences("triggers", Context.MODE_PRIVATE)
            val zone = ZoneId.systemDefault().id
            val previous = prefs.getString("zone", null)
            if (previous != null && previous != zone) {
                val now = System.currentTimeMillis()
                writePlans(context, readPlans(context).map { p ->
                    if (p.calendarTime != null && p.calendarZone == previous) {
                        p.copy(calendarZone = zone, nextAtMs = nextCalendarAt(p.calendarClocks(), zone, p.calendarDays, now))
                    } else p
                })
            }
            prefs.edit().putString("zone", zone).apply()
        }

        /** Books the alarm of every enabled plan again; a plan already due fires at once. */
        fun rearm(context: Context): Unit = synchronized(LOCK) {
            readPlans(context).filter { it.enabled }.forEach { arm(context, it) }
        }

        /** Cancels every alarm, for quitting; rearm restores them. */
        fun suspendAlarms(context: Context): Unit = synchronized(LOCK) {
            readPlans(context).forEach { cancelAlarm(context, it.id) }
        }

        private fun alarmIntent(context: Context, id: String): PendingIntent = PendingIntent.getBroadcast(
            context, id.hashCode(),
            Intent(context, TriggerAlarmReceiver::class.java).putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        private fun cancelAlarm(context: Context, id: String) =
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context, id))

        private fun arm(context: Context, plan: TriggerDefinition): Scheduled {
            if (!plan.enabled) {
                cancelAlarm(context, plan.id)
                return Scheduled(onTime = true, userNotified = false)
            }
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val exact = canScheduleExactly(context)
            if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, plan.nextAtMs, alarmIntent(context, plan.id))
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, plan.nextAtMs, alarmIntent(context, plan.id))
            return Scheduled(onTime = exact, userNotified = !exact && ExactAlarmGuide.notify(context))
        }

        internal fun idOf(intent: Intent): String? = intent.getStringExtra(EXTRA_ID)
    }
}

/** Receives a plan's alarm and fires the plan off the main thread. */
class TriggerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = TriggerRuntime.idOf(intent) ?: return
        val pending = goAsync()
        Thread {
            try { TriggerRuntime.fire(context, id) } finally { pending.finish() }
        }.start()
    }
}

/** The prompt to allow exact alarms: its title, and a notification that opens the setting. */
object ExactAlarmGuide {
    private const val CHANNEL = "plan_exact_alarm"

    val TITLE: String get() = tr(R.string.plans_alarm_title)

    /** Shows the notification once; true when it was posted. */
    fun notify(context: Context): Boolean = runCatching {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!nm.areNotificationsEnabled()) return false
        nm.createNotificationChannel(NotificationChannel(CHANNEL, TITLE, NotificationManager.IMPORTANCE_DEFAULT))
        nm.notify(CHANNEL.hashCode(), Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(TITLE)
            .setContentText(tr(R.string.plans_alarm_body))
            .setContentIntent(PendingIntent.getActivity(context, CHANNEL.hashCode(),
                TriggerRuntime.exactAlarmSettings(context), PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build())
        true
    }.getOrDefault(false)
}
