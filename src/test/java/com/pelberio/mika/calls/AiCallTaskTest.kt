/*
 * Robolectric test of an outgoing AI call started from a chat run. The phone_call_dial tool call
 * needs approval. After that, each poll delivers the runner's work until Robolectric's
 * TelecomManager shadow records an outgoing call. PhoneRig then plays the in-call side, using that
 * call's extras. The test checks the tool's answer, that the goal reached the voice service's
 * instructions, the transcript once the callee answers and speaks, and that the outgoing record
 * keeps its task.
 */
package com.pelberio.mika.calls

import android.telecom.Call
import android.telecom.TelecomManager
import com.pelberio.mika.chat.Rig
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.helper.HelperShellStub
import stubs.keystore.AndroidKeyStoreStub
import stubs.realtime.VolcRealtimeStub

/** A task run places an AI call with the helper attached: Android dials, and the AI pursues the task's goal on the line. */
@RunWith(RobolectricTestRunner::class)
class AiCallTaskTest {
    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test
    fun aRunsCallReachesTheVoiceServiceWithItsGoal() = Rig().use { rig ->
        VolcRealtimeStub().use { voice ->
            HelperShellStub(rig.app).use { helper ->
                val phone = PhoneRig(rig.app)
                val calls = rig.app.calls
                // Only the voice endpoint is changed from what ready sets up.
                phone.ready(helper) { it.copy(realtimeEndpoint = voice.url) }

                rig.send("""Book us a table. phone_call_dial {"number":"13900139000","task":{"goal":"Book a table for two"}}""")
                // The dial waits for confirmation, and approving it with the status key lets the
                // run go on.
                rig.chat.approve(rig.status<ExchangeStatus.NeedsConfirmation>().key)
                val telecom = shadowOf(rig.app.getSystemService(TelecomManager::class.java))
                // deliver() is called on every poll, so the run keeps progressing while the test
                // waits for Telecom.
                phone.waitFor("Android asked to dial") { rig.runner.deliver(); telecom.allOutgoingCalls.isNotEmpty() }
                val placed = telecom.lastOutgoingCall
                assertEquals("13900139000", placed.address.schemeSpecificPart)
                // Telecom dials on the chosen SIM and hands the call, with the request's extras, to the in-call service.
                val call = phone.call("13900139000", Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING,
                    placed.extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS))
                val answer = rig.status<ExchangeStatus.Done>().answer
                // The answer is also the assertion message, so a failure shows the tool's reply.
                assertTrue(answer, "\"ok\":true" in answer)
                // single() also checks that exactly one voice session was opened, and its
                // instructions carry the goal.
                assertTrue(voice.instructions.single().contains("目标：Book a table for two"))

                // The callee picks up; the AI greets, hears them and answers.
                phone.move(call, Call.STATE_ACTIVE)
                phone.waitFor("the AI on the line") { calls.state.value.aiActive }
                helper.say(PhoneRig.speech(400))
                phone.waitFor("the reply") { calls.state.value.liveTranscript.any { it.text == "I heard 400 ms of speech" } }
                phone.end(call)
                phone.waitFor("the record") { calls.history.value.isNotEmpty() }
                val record = calls.history.value.single()
                assertEquals(CallDirection.OUTGOING, record.direction)
                // The record keeps the task brief from the tool call.
                assertEquals("Book a table for two", record.task?.goal)
                assertEquals(CallTranscriptLine("caller", "400 ms of speech"), record.transcript.first { it.role == "caller" })
            }
        }
    }
}
