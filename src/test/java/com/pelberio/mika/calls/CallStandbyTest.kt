package com.pelberio.mika.calls

import android.app.NotificationManager
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStub

/** Background call standby: the foreground service and the notice it keeps up. */
@RunWith(RobolectricTestRunner::class)
class CallStandbyTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun keystore() = AndroidKeyStoreStub.install()

    private fun <T> act(block: suspend () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching { runBlocking(Dispatchers.IO) { block() } } }.start()
        waitFor(what = "call action") { result != null }
        return result!!.getOrThrow()
    }

    /** What an earlier session with the helper left: calls on, audio verified, standby authorized. */
    private fun authorizedEarlier() {
        val settings = app.calls.settings
        settings.saveCredentials("", "", "volc-api-key-123")
        settings.save(settings.state.value.copy(enabled = true, autoAnswer = true, allowAllIncoming = true, audioVerified = true))
        assertTrue(settings.authorizeBackgroundStandby())
    }

    @Test
    fun androidRestartsStandbyAndItsNoticeSaysWhyItCannotAnswer() {
        authorizedEarlier()
        // The runtime itself asks for standby only once the helper prepared the phone; here it refuses.
        val started = act { app.calls.startBackgroundStandby() }
        assertFalse(started.ok)
        assertNull(shadowOf(app).nextStartedService)

        // Standby is sticky: Android restarts it with no intent after the process died.
        val controller = Robolectric.buildService(CallStandbyService::class.java, null).create()
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        waitFor(what = "standby running") { app.calls.state.value.backgroundStandbyRunning }
        assertFalse(shadowOf(controller.get()).isForegroundStopped)
        // Without the helper, auto-answer is blocked, and the notice says so.
        waitFor(what = "the notice") {
            notices.allNotifications.any { shadowOf(it).contentText == "Call standby unavailable" }
        }
        assertEquals("请先准备 AI 电话", app.calls.state.value.backgroundStandbyBlockedReason)
        // Tapping the notice opens the calls page.
        val tap = notices.allNotifications.single().contentIntent
        val opens = shadowOf(tap).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertTrue(opens.getBooleanExtra(MainActivity.EXTRA_OPEN_CALLS, false))

        // Turning AI calls off stops standby; the service then leaves the foreground.
        act { app.calls.stop() }
        assertFalse(app.calls.state.value.backgroundStandbyRunning)
        controller.destroy()
        assertTrue(notices.allNotifications.isEmpty())
    }
}
