/*
 * Drives the speech settings through the real activity and checks that each cloud engine's choice
 * and credentials are stored. Doubao is set up by typing a key and picking a plan. Bailian is set
 * up by typing the key that BailianStub demands, and is saved after its test. Each assertion reads
 * app.speech as soon as the screen shows the saved summary.
 */
package com.pelberio.mika.voice

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bailian.BailianStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The speech page keeps a cloud engine's credentials: Doubao's key and plan, a Bailian key once it answered. */
@RunWith(RobolectricTestRunner::class)
class SpeechCredentialsTest {
    @get:Rule val rule = mainThreadComposeRule()
    /**
     * Built on first use in the test body, so StartRig's keystore install and application lookup
     * happen while the test runs.
     */
    private val rig by lazy { StartRig(rule) }

    /**
     * Types into the first editable node on screen, so it relies on the key field coming first on
     * each credential page opened here.
     */
    private fun type(text: String) = rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    @Test
    fun cloudEngineCredentialsKept(): Unit = BailianStub("sk-bailian").use { bailian ->
        rig.app.speech.setEndpoints(bailian = bailian.url)
        // Both the saved pairing and the guide flag are in place before the activity starts.
        rig.pairedBefore()
        rig.start(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
        rig.waitForText("进入模型")
        rig.tap("进入模型")
        rig.tap("Speech recognition")

        rig.tap("Doubao speech")
        type("volc-key")
        rig.tap("Concurrent plan")
        rig.tap("Save")
        rig.waitForText("Set up · Concurrent plan")
        // The "Concurrent plan" button stores this resource id in the Doubao choice.
        assertEquals(SpeechChoice.Doubao("volc.seedasr.sauc.concurrent"), rig.app.speech.choice.value)
        // Only the API key is kept in the Doubao credentials.
        assertEquals(DoubaoCredentials(apiKey = "volc-key"), rig.app.speech.doubaoCredentials())

        rig.tap("FunASR")
        rig.tap("Bailian (Beijing)")
        type("sk-bailian")
        // The typed key matches the one BailianStub requires as its bearer token, so its handshake
        // succeeds; any other key gets a 401.
        rig.tap("Test and save")
        // The summary shows the region and the model picked for FunASR on Bailian.
        rig.waitForText("Bailian (Beijing) · fun-asr-realtime")
        assertEquals(SpeechChoice.Bailian("fun-asr-realtime", BailianRegion.Beijing), rig.app.speech.choice.value)
        assertEquals("sk-bailian", rig.app.speech.bailianKey(BailianRegion.Beijing))
    }
}
