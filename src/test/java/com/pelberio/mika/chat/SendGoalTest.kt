/*
 * Types a goal into the chat composer under Robolectric and Compose, presses send and waits for
 * the reply to show on screen. It then reads the conversation store and checks for exactly one
 * conversation holding one turn, with the user text, the outcome and a succeeded status.
 */
package com.pelberio.mika.chat

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class SendGoalTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    @Test
    fun goalTypedInChatIsAnsweredAndSaved() {
        ChatCompletionsStub().use { stub ->
            val app = ApplicationProvider.getApplicationContext<MikaApp>()
            useStubModel(app, stub)
            showChatScreen(app).use {
                rule.onNodeWithTag("composer-input").performTextInput("How tall is Mont Blanc?")
                rule.onNodeWithTag("composer-send").performClick()
                val runner = ServiceRunner(app)
                waitFor(runner) {
                    // substring = true matches any node whose text contains the reply, not only a
                    // node whose text equals it.
                    rule.onAllNodesWithText("Answer: How tall is Mont Blanc?", substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                // single() throws if the send made more than one conversation or turn, so these
                // lines also check that nothing was saved twice.
                val id = app.conversations.list().single().id
                val turn = app.conversations.turns(id).single()
                assertEquals("How tall is Mont Blanc?", turn.userText)
                assertEquals("Answer: How tall is Mont Blanc?", turn.outcome)
                assertEquals("succeeded", turn.status)
            }
        }
    }
}
