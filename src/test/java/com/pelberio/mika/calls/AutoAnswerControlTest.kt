/*
 * Robolectric test of the owner's controls over auto-answer, with a 5-second delay and every
 * caller allowed. Three calls run in turn on one PhoneRig. The first is cancelled from the
 * countdown notice's action, the second rings while auto-answer is paused, and the third comes
 * after resuming. The first two are each left ringing for 10 seconds of main-looper time, twice
 * the delay, to show nothing answers them late. Each call is ended before the next one rings.
 */
package com.pelberio.mika.calls

import android.app.NotificationManager
import android.os.Looper
import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.helper.HelperShellStub
import stubs.keystore.AndroidKeyStoreStub
import stubs.realtime.VolcRealtimeStub

/** The owner cancels a pending auto-answer from its notice, and pausing auto-answer leaves calls to the system until resumed. */
@RunWith(RobolectricTestRunner::class)
class AutoAnswerControlTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test
    fun cancelledOrPausedAutoAnswerLeavesTheCallRingingAndResumingAnswersAgain() = VolcRealtimeStub().use { voice ->
        HelperShellStub(app).use { helper ->
            val phone = PhoneRig(app)
            val calls = app.calls
            // A delay of 5 seconds starts a countdown instead of answering at once, which leaves
            // time to find and send the cancel action.
            phone.ready(helper) { it.copy(autoAnswer = true, audioVerified = true, allowAllIncoming = true, autoAnswerDelaySeconds = 5, realtimeEndpoint = voice.url) }
            phone.standby()
            // Advances the main looper's clock by the given number of seconds and runs anything
            // scheduled in that span, such as a delayed answer.
            val ringFor = { seconds: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)) }

            // The countdown's notice offers to cancel; tapping it leaves the call ringing for the system.
            val first = phone.call("13800138000", Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
            phone.waitFor("the countdown") { calls.state.value.autoAnswerStage == CallAutoAnswerStage.COUNTDOWN }
            val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
            // single() fails if the cancel action is missing or appears more than once across all
            // notifications.
            val cancel = notices.allNotifications.flatMap { it.actions?.toList().orEmpty() }.single { it.title == "取消 AI 接听" }
            // Sending the PendingIntent does what tapping the notice's action would do.
            cancel.actionIntent.send()
            phone.waitFor("the cancel") { calls.state.value.detail == "已取消本次 AI 接听" && calls.state.value.autoAnswerStage != CallAutoAnswerStage.COUNTDOWN }
            ringFor(10)
            assertEquals(Call.STATE_RINGING, first.state)
            phone.end(first)

            // Paused: a call rings on untouched.
            assertTrue(phone.act { withContext(Dispatchers.Main) { calls.pauseAutoAnswer(30) } }.ok)
            val second = phone.call("13800138001", Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
            // A set callId shows the runtime took up the call, while the stage stays PAUSED.
            phone.waitFor("paused") { calls.state.value.autoAnswerStage == CallAutoAnswerStage.PAUSED && calls.state.value.callId != null }
            ringFor(10)
            assertEquals(Call.STATE_RINGING, second.state)
            // After 10 seconds the call still rings and no AI session exists, so the pause held
            // the call, not just the countdown.
            assertFalse(calls.state.value.aiActive)
            phone.end(second)

            // Resumed: the next call is answered by the AI.
            assertTrue(phone.act { calls.resumeAutoAnswer() }.ok)
            val third = phone.call("13800138002", Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
            phone.waitFor("the AI on the line") { calls.state.value.aiActive }
            assertEquals(Call.STATE_ACTIVE, third.state)
            phone.end(third)
        }
    }
}
