/*
 * Sends the com.pelberio.mika.SCHEDULE broadcast to the app's own package, with optional prompt
 * and at extras, and reads booked plans through TriggerRuntime.list. With the external-schedule
 * flag off, nothing is booked. Once the flag is on, a broadcast without a prompt books nothing,
 * and one with an epoch-millisecond at yields a single External plan.
 */
package com.pelberio.mika.plans

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.trigger.TriggerSource
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.TriggerRuntime
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another app schedules a task by broadcast: refused while the setting is off, a plan once it is on. */
@RunWith(RobolectricTestRunner::class)
class ExternalScheduleTest {
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    private fun send(prompt: String?, at: String?) = app.sendBroadcast(
        Intent("com.pelberio.mika.SCHEDULE").setPackage(app.packageName)
            .apply { prompt?.let { putExtra("prompt", it) }; at?.let { putExtra("at", it) } },
    )

    @Test
    fun broadcastIsRefusedWhileOffAndScheduledWhenOn() {
        val at = Instant.now().plusSeconds(7_200)
        send("check the weather", at.toString())
        // Wait until the receiver's worker has had its chance, then find nothing booked.
        val deadline = System.currentTimeMillis() + 1_500
        waitFor(null) { System.currentTimeMillis() > deadline }
        assertTrue(TriggerRuntime.list(app).isEmpty())

        FeatureFlags.get(app).setExternalSchedule(true)
        send(null, at.toString())
        // The broadcast without a prompt must book nothing, as single() below proves. This one
        // gives at as epoch milliseconds rather than ISO text.
        send("check the weather", at.toEpochMilli().toString())
        waitFor(null) { TriggerRuntime.list(app).isNotEmpty() }
        val plan = TriggerRuntime.list(app).single()
        assertEquals("check the weather", plan.goal)
        assertEquals(at.toEpochMilli(), plan.nextAtMs)
        assertEquals(TriggerSource.External, plan.source)
    }
}
