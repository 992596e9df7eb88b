/*
 * Drives the speech recognition page from the model page. Picking Off saves at once and returns to
 * the model page. A FunASR server is saved only after the app's test reaches it. An address nobody
 * listens on shows an error on screen and leaves the choice at Off. The FunAsrStub URL then passes
 * and becomes the choice.
 */
package com.pelberio.mika.voice

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.funasr.FunAsrStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The speech page: a picked engine is saved; a live server is saved only once it answered. */
@RunWith(RobolectricTestRunner::class)
class SpeechPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /**
     * Puts the speech choice back to Auto after each test, whatever the test left.
     */
    @After
    fun automatic() = rig.app.speech.setChoice(SpeechChoice.Auto)

    private fun typeServer(url: String) {
        // Replaces the field's text rather than appending, so the second address overwrites the
        // first.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(url)
        rig.tap("Test and save")
    }

    @Test
    fun engineChosenAndSaved(): Unit = FunAsrStub().use { funAsr ->
        rig.pairedBefore()
        rig.start(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
        rig.waitForText("进入模型")
        rig.tap("进入模型")
        rig.tap("Speech recognition")
        rig.tap("Off")
        rig.waitForText("Main model")
        // Off is stored as soon as it is tapped, with no server test.
        assertEquals(SpeechChoice.Off, rig.app.speech.choice.value)

        rig.tap("Speech recognition")
        rig.tap("FunASR")
        // The socket binds a free port and closes straight away, so nothing answers on that port
        // when the app tries it.
        typeServer("ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        rig.waitForText("无法连接语音服务，请检查地址和网络。")
        // A failed test saves nothing, so the earlier Off stays.
        assertEquals(SpeechChoice.Off, rig.app.speech.choice.value)
        typeServer(funAsr.url)
        // The choice is saved after the server answers, so the test waits for it to change before
        // reading it.
        rig.waitFor { rig.app.speech.choice.value != SpeechChoice.Off }
        assertEquals(SpeechChoice.FunAsr(funAsr.url, AsrLanguage.Auto), rig.app.speech.choice.value)
        // After saving, the engine list with its Doubao speech entry is shown again.
        rig.waitForText("Doubao speech")
    }
}
