/*
 * Checks that a run paused on a question appears as a running card on the Screens page, and that
 * tapping the card returns to the same conversation. The test sends a goal through the chat
 * helper, records the conversation id while the question waits for an answer, opens Screens
 * through the app's own page request, and compares the id after the tap.
 */
package com.pelberio.mika.runs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.core.self.SelfScreen
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The Screens page lists the running tasks; tapping one opens its conversation. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun runningTaskIsListedAndOpensItsConversation() = ChatCompletionsStub().use { stub ->
        rig.sendInChat(rule, stub, """Paint it. ask_user {"question":"Which color?","options":["Blue","Red"]}""")
        rig.waitFor(20_000, "question") { rule.has("exchange-input") }
        // Read while the run is waiting on ask_user, so the later check shows that the card led
        // back to this conversation and not to a new one.
        val id = rig.app.chat.ui.value.conversationId
        rig.app.selfUi.openScreen(SelfScreen.Screens)
        // The card is matched on a substring, so it does not have to show the whole goal with its
        // JSON arguments.
        val goal = "Paint it. ask_user"
        rig.waitFor(what = "run card") { rig.shows(goal, substring = true) && rig.shows("Running") }
        rule.onNodeWithText(goal, substring = true).performClick()
        rig.waitFor(what = "its conversation") { rule.has("exchange-input") }
        assertEquals(id, rig.app.chat.ui.value.conversationId)
    }
}
