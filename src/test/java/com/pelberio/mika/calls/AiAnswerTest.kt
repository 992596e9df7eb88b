/*
 * Robolectric tests of incoming AI calls, using stubs for the keystore, the shell helper and the
 * realtime voice service. The first test readies PhoneRig with auto-answer and an allow-list, then
 * rings an allowed number. It follows the caller's speech from the helper through the voice
 * service to the transcript, the played audio and the stored record. The second test checks the
 * hub's one-use launch nonce. It then shows that with an unreachable voice endpoint an answer
 * attempt fails and the call keeps ringing, and that a killed helper is dropped.
 */
package com.pelberio.mika.calls

import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.helper.HelperShellStub
import stubs.keystore.AndroidKeyStoreStub
import stubs.realtime.VolcRealtimeStub

/** With the shell helper attached, the AI answers an allowed caller and talks through the realtime voice service. */
@RunWith(RobolectricTestRunner::class)
class AiAnswerTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    /**
     * Runs before each test, so keystore work in the app goes to the stub.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test
    fun anAllowedCallerIsAnsweredByTheAiAndTheCallIsRecorded() = VolcRealtimeStub().use { voice ->
        HelperShellStub(app).use { helper ->
            val phone = PhoneRig(app)
            val calls = app.calls
            // Only 13800138000 is allowed, and the endpoint points at the stub, so the call below
            // is one the AI may take.
            phone.ready(helper) { it.copy(autoAnswer = true, audioVerified = true, allowedIncomingNumbers = setOf("13800138000"), realtimeEndpoint = voice.url) }
            phone.standby()

            val call = phone.call("13800138000", Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
            phone.waitFor("the AI on the line") { calls.state.value.aiActive }
            assertEquals(Call.STATE_ACTIVE, call.state)
            // single() also checks that exactly one voice session was opened for this call.
            assertTrue("仅代接电话" in voice.instructions.single())
            // The playback count after the greeting, used as the baseline for the reply's audio.
            val greeted = helper.played.size
            assertTrue(greeted > 0)
            // The caller speaks; the voice service hears it and answers, which the call plays.
            helper.say(PhoneRig.speech(600))
            phone.waitFor("the reply") { calls.state.value.liveTranscript.any { it.text == "I heard 600 ms of speech" } }
            assertEquals(CallTranscriptLine("caller", "600 ms of speech"), calls.state.value.liveTranscript.first { it.role == "caller" })
            // For the 600 ms reply, at least greeted + 600 × 48 = greeted + 28,800 played entries
            // must arrive.
            phone.waitFor("the reply's audio") { helper.played.size >= greeted + 600 * 48 }

            // The caller hangs up: the AI lets go and the call lands in the history with its transcript.
            phone.end(call)
            phone.waitFor("the record") { calls.history.value.isNotEmpty() && calls.state.value.phase == CallPhase.IDLE }
            val record = calls.history.value.single()
            assertEquals(CallDirection.INCOMING, record.direction)
            assertEquals("13800138000", record.number)
            assertEquals("通话已结束", record.result)
            // The order is the greeting, then the caller's speech, then the reply.
            assertEquals(listOf("assistant", "caller", "assistant"), record.transcript.map { it.role })
            assertEquals("I heard 600 ms of speech", record.transcript.last().text)
        }
    }

    @Test
    fun onlyTheLaunchedHelperAttachesAndTheAiLeavesACallAloneWhenTheVoiceServiceIsDown() = HelperShellStub(app).use { helper ->
        val hub = app.phone.hub
        // A helper must bring back the nonce of its own launch, once.
        val nonce = hub.issueLaunchNonce()
        // A made-up nonce is refused, the issued one is accepted once, and reusing it is refused.
        assertFalse(hub.attach(helper, "forged"))
        assertTrue(hub.attach(helper, nonce))
        assertFalse(hub.attach(helper, nonce))
        // Once the helper is attached, commands run through its shell and return their output.
        assertEquals("ok\n", runBlocking { hub.runShell("echo ok") })

        val phone = PhoneRig(app)
        val calls = app.calls
        calls.settings.saveCredentials("", "", "volc-api-key-123")
        // The endpoint uses a port from Harness.freePort with nothing started on it here, so the
        // answer below cannot reach a voice service.
        calls.settings.save(calls.settings.state.value.copy(enabled = true, realtimeEndpoint = "ws://127.0.0.1:${Harness.freePort()}/dialogue"))
        assertTrue(phone.act { calls.prepare() }.ok)
        val call = phone.call("13800138000", Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
        phone.waitFor("ringing") { calls.state.value.canAnswer }
        val answered = phone.act { calls.answer(calls.state.value.callId) }
        assertFalse(answered.ok)
        assertEquals("火山实时语音连接不可用，电话由系统处理", answered.message)
        // The failed answer leaves the call ringing and writes no history.
        assertEquals(Call.STATE_RINGING, call.state)
        assertTrue(calls.history.value.isEmpty())

        // A helper that dies (its process killed) is dropped.
        runCatching { helper.exec("kill \$PPID") }
        // Once the helper is gone, dropIfDead clears the hub's shell.
        hub.dropIfDead()
        assertNull(hub.shell.value)
    }
}
