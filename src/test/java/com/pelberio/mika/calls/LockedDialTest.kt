/*
 * Checks the calls page's "dial after locking" end to end by driving the Compose form through test
 * tags. PhoneRig supplies the SIM, the helper and the prepared calls runtime. The keyguard shadow
 * is the only thing that locks the phone, and Telecom's shadow records every outgoing call. The
 * test runs in a fixed order: it queues a dial and cancels it, locks the phone for two seconds and
 * expects no call, then unlocks. It then queues the dial again and locks, and expects Android to
 * dial the typed number.
 */
package com.pelberio.mika.calls

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.helper.HelperShellStub
import stubs.keystore.AndroidKeyStoreStub
import stubs.realtime.VolcRealtimeStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The task form's "dial after locking" queues the dial; cancelling drops it, locking the phone dials it. */
@RunWith(RobolectricTestRunner::class)
class LockedDialTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test
    fun aQueuedDialIsCancelledOrPlacedOnceThePhoneLocks() = VolcRealtimeStub().use { voice ->
        HelperShellStub(app).use { helper ->
            val phone = PhoneRig(app)
            val calls = app.calls
            // ready attaches the helper, saves the voice key and these settings with the realtime
            // endpoint aimed at the stub's url, then prepares the calls runtime and fails the test
            // if prepare reports not ok.
            phone.ready(helper) { it.copy(realtimeEndpoint = voice.url) }
            val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
            // The device is marked secure before the page opens; later steps only toggle
            // setIsDeviceLocked.
            keyguard.setIsDeviceSecure(true)
            app.mcp.relaySettings.save(RelayPairing("http://127.0.0.1:9/", "ts_old"))
            app.phone.setupPrompt.markGuideSeen()
            // EXTRA_OPEN_CALLS set to true makes the activity open on the calls page; setup()
            // takes it through create, start and resume.
            Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CALLS, true)).setup()
            // tag takes the first node with that tag and tries to scroll it into view; runCatching
            // lets this go on when no scrollable parent exists, because performScrollTo throws in
            // that case.
            fun tag(t: String) = rule.onAllNodes(hasTestTag(t))[0].apply { runCatching { performScrollTo() } }
            fun has(t: String) = rule.onAllNodes(hasTestTag(t)).fetchSemanticsNodes().isNotEmpty()
            // Android starts the standby service the runtime asks for.
            fun startStandby() = shadowOf(app).nextStartedService?.takeIf { it.component?.className == CallStandbyService::class.java.name }
                ?.let { Robolectric.buildService(CallStandbyService::class.java, it).create().startCommand(0, 1) }
            // The page's coroutines run when the rule idles, as the app's run when its main thread does.
            fun waitFor(what: String, done: () -> Boolean) = phone.waitFor(what) { rule.waitForIdle(); done() }
            // Each step waits for the next tag to exist, because a tag only appears once the page
            // has recomposed after the previous click.
            fun queue() {
                waitFor("calls page") { has("call-tab-task") }
                tag("call-tab-task").performClick()
                waitFor("task form") { has("call-number") }
                tag("call-number").performTextReplacement("13900139000")
                tag("call-task-goal").performTextReplacement("Ask when the parcel arrives")
                tag("call-task-review").performClick()
                waitFor("review") { has("call-mode-lock") }
                tag("call-mode-lock").performClick()
                waitFor("locked mode") { has("call-dial-locked") }
                tag("call-dial-locked").performClick()
                // startStandby runs on every poll because Robolectric only records the service
                // start the runtime asks for and does not run it. The dial counts as queued once a
                // request id is set and standby is no longer starting.
                waitFor("the queued dial") { startStandby(); calls.state.value.lockedDialRequestId != null && !calls.state.value.backgroundStandbyStarting }
            }
            // The shadow keeps every outgoing call placed through TelecomManager, so an empty list
            // means nothing was dialled.
            val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))

            queue()
            waitFor("pending row") { has("call-locked-dial-cancel") }
            tag("call-locked-dial-cancel").performClick()
            waitFor("cancelled") { calls.state.value.lockedDialRequestId == null }
            keyguard.setIsDeviceLocked(true)
            // Two seconds of main-looper clock let any lock-triggered work run before the check
            // that nothing was dialled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(telecom.allOutgoingCalls.isEmpty())
            // The phone is unlocked again so the second queue sees a fresh unlocked-to-locked
            // change.
            keyguard.setIsDeviceLocked(false)

            queue()
            keyguard.setIsDeviceLocked(true)
            waitFor("Android asked to dial") { telecom.allOutgoingCalls.isNotEmpty() }
            // The address is a tel: Uri, so its scheme-specific part is the bare number typed into
            // the form.
            assertEquals("13900139000", telecom.lastOutgoingCall.address.schemeSpecificPart)
        }
    }
}
