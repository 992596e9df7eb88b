package com.pelberio.mika.runs

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.robolectric.android.controller.ActivityController
import stubs.llm.ChatCompletionsStub

fun ComposeTestRule.has(tag: String) = runCatching { onNodeWithTag(tag).fetchSemanticsNode() }.isSuccess

/**
 * With COMPANION_MODE the chat shows only while onboarding runs (home is the companion screen):
 * starts the app on Welcome, opens a new conversation as a task notification does, and sends [goal].
 */
fun StartRig.sendInChat(rule: ComposeTestRule, stub: ChatCompletionsStub, goal: String): ActivityController<MainActivity> {
    useStubModel(app, stub)
    val activity = start()
    waitForText("Scan to pair")
    activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, app.conversations.newConversation()))
    waitFor(what = "chat") { rule.has("composer-input") }
    rule.onNodeWithTag("composer-input").performTextInput(goal)
    rule.onNodeWithTag("composer-send").performClick()
    return activity
}
