package com.pelberio.mika.calls

import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness.waitFor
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import stubs.keystore.AndroidKeyStoreStub

/**
 * A carrier call rings through the app's InCallService. The shell helper that would bridge the
 * call audio is a device part absent here, so the AI must leave the call to the system dialer.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    private fun <T> act(block: suspend () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching { runBlocking(Dispatchers.IO) { block() } } }.start()
        waitFor(what = "call action") { result != null }
        return result!!.getOrThrow()
    }

    /** A call as Telecom hands it to an InCallService: ringing, incoming, from [number]. */
    private fun ringingCall(number: String): Call {
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            from(Phone::class.java, null), from(String::class.java, "tc-1"), from(InCallAdapter::class.java, null),
            from(String::class.java, app.packageName), from(Int::class.javaPrimitiveType, 35))
        shadowOf(call).setDetails(Call.Details(Call.STATE_RINGING, "tc-1", Uri.fromParts("tel", number, null),
            TelecomManager.PRESENTATION_ALLOWED, null, 0, null, 0, 0, null, 0, null, 0, null, null, null,
            System.currentTimeMillis(), null, Call.Details.DIRECTION_INCOMING, 0, null))
        shadowOf(call).setState(Call.STATE_RINGING)
        return call
    }

    @Test
    fun aRingingCallIsTrackedButLeftToTheSystemWithoutTheHelper() {
        val calls = app.calls
        calls.settings.save(calls.settings.state.value.copy(enabled = true))
        val service = Robolectric.buildService(MikaInCallService::class.java).create().get()
        val call = ringingCall("13800138000")
        // The shadow puts the call in the service's list; Telecom then tells the service.
        shadowOf(service).addCall(call)
        service.onCallAdded(call)
        waitFor(what = "ringing state") { calls.state.value.phase == CallPhase.RINGING }

        val state = calls.state.value
        assertEquals(CallDirection.INCOMING, state.direction)
        assertEquals("13800138000", state.number)
        assertFalse(state.shellConnected)
        // Nothing the AI could do: no answer is offered and an explicit answer is refused.
        assertFalse(state.canAnswer)
        assertFalse(state.pendingAutoAnswer)
        val answered = act { calls.answer(state.callId) }
        assertFalse(answered.ok)
        assertEquals("请先准备 AI 电话", answered.message)
        assertEquals(Call.STATE_RINGING, call.state)

        // The caller hangs up: the runtime goes idle and, as the AI never acted, records nothing.
        shadowOf(call).setState(Call.STATE_DISCONNECTED)
        shadowOf(service).removeCall(call)
        service.onCallRemoved(call)
        waitFor(what = "idle") { calls.state.value.phase == CallPhase.IDLE }
        assertNull(calls.state.value.callId)
        assertTrue(calls.history.value.isEmpty())
    }
}
