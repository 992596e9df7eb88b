/*
 * Books plans with TriggerRuntime.schedule and watches them through the shadow AlarmManager. One
 * test sends a due alarm's PendingIntent itself. It expects a Delivered window, a request to the
 * model, the plan switched off with no alarm left, and a turn in the plan's thread that mentions
 * the goal. The other test cancels the alarms with suspendAlarms and calls app.onCreate() again,
 * expecting only the enabled plan to be re-armed.
 */
package com.pelberio.mika.plans

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.task.TriggerRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ChatCompletionsStub

/** A plan's alarm: booked through AlarmManager, fired into a task, its outcome kept; re-armed at start. */
@RunWith(RobolectricTestRunner::class)
class PlanAlarmTest {
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Each plan gets a new conversation as its thread and an id taken from its goal with spaces
     * turned into dashes, so different goals give different ids.
     */
    private fun plan(goal: String, atMs: Long) = TriggerDefinition(
        id = goal.replace(' ', '-'), threadId = app.conversations.newConversation(), goal = goal, nextAtMs = atMs,
    )

    @Test
    fun dueAlarmRunsThePlanAndRecordsItsDelivery() {
        ChatCompletionsStub().use { stub ->
            useStubModel(app, stub)
            val plan = plan("say good morning", System.currentTimeMillis() + 500)
            TriggerRuntime.schedule(app, plan)
            val alarm = alarms.nextScheduledAlarm!!
            assertEquals(plan.nextAtMs, alarm.triggerAtTime)
            // Waits until the alarm's time has passed, then sends its operation directly.
            waitFor(null) { System.currentTimeMillis() > plan.nextAtMs }
            alarm.operation!!.send()
            val runner = ServiceRunner(app)
            waitFor(runner, 30_000) {
                TriggerRuntime.snapshot(app).windows.any { it.state == TriggerWindowState.Delivered }
            }
            assertTrue(stub.requests > 0)
            // A one-time plan switches off once it has fired, and its alarm is gone.
            assertFalse(TriggerRuntime.list(app).single().enabled)
            assertNull(alarms.nextScheduledAlarm)
            // A turn may carry the goal in result or, when result is null, in outcome.
            assertTrue(app.conversations.turns(plan.threadId).any { (it.result ?: it.outcome).orEmpty().contains("say good morning") })
        }
    }

    @Test
    fun appStartRearmsEnabledPlans() {
        val later = System.currentTimeMillis() + 3_600_000
        TriggerRuntime.schedule(app, plan("water the plants", later))
        TriggerRuntime.schedule(app, plan("paused one", later + 1).copy(enabled = false))
        TriggerRuntime.suspendAlarms(app)
        assertNull(alarms.nextScheduledAlarm)
        // The process starts again (after a reboot): the app's start books every enabled plan.
        app.onCreate()
        waitFor(null) { alarms.scheduledAlarms.isNotEmpty() }
        // Only the enabled plan's time comes back. later + 1 belongs to the paused plan, which
        // stays unbooked.
        assertEquals(listOf(later), alarms.scheduledAlarms.map { it.triggerAtTime })
    }
}
