/*
 * Tests the WeChat channel against WechatBotStub. bindWechat fills the settings screen, runs
 * WechatService and waits until the channel is Active. One test sends messages from a stranger and
 * from the owner, then starts the channel task. It checks that only the owner's message is
 * answered, sent to the owner with that message's context token. The other test unbinds and checks
 * that the account is cleared and that a later message starts no channel task.
 */
package com.pelberio.mika.wechat

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.WechatSettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub
import stubs.wechat.WechatBotStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** Binds [bot] on the WeChat settings page as the user does. */
fun AndroidComposeTestRule<*, MainActivity>.bindWechat(app: MikaApp, bot: WechatBotStub) {
    // Points the store at the bot's base URL before the bind is tapped.
    app.wechat.store.setApiBase(bot.baseUrl)
    // Replaces the activity's content with the settings screen alone; setContent has to run on the
    // main thread.
    runOnUiThread { activity.setContent { WechatSettingsScreen(app.wechat, onBack = {}) } }
    // These values match what the tests rely on: the token given to WechatBotStub, and the owner
    // whose messages get answered.
    onNodeWithTag("wechat-bot-id").performTextInput("bot1")
    onNodeWithTag("wechat-token").performTextInput("bot-token")
    onNodeWithTag("wechat-owner").performTextInput("owner@im")
    onNodeWithTag("wechat-bind").performClick()
    // WechatService is run explicitly through Harness before the state is polled.
    Harness.runService(app, WechatService::class.java)
    waitFor(what = "channel active") { app.wechat.state.value == WechatConnectionState.Active }
}

@RunWith(RobolectricTestRunner::class)
class WechatChannelTest {
    @get:Rule val rule = mainThreadComposeRule(MainActivity::class.java)
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test
    fun ownersMessageRunsAsATaskAndTheAnswerGoesBack() = ChatCompletionsStub().use { llm ->
        WechatBotStub("bot-token").use { bot ->
            Harness.useModel(app, llm.baseUrl)
            rule.bindWechat(app, bot)
            // A stranger writes first, with its own context token, so the test can check the
            // message is ignored.
            bot.ownerSays("stranger@im", "ctx-s", "ignore me")
            bot.ownerSays("owner@im", "ctx-1", "what is the weather")
            // Starts TaskService with the channel action once both messages wait at the bot.
            Harness.runService(app, TaskService::class.java, TaskService.ACTION_START_CHANNEL)
            // Waits up to 60 s for a sent message that contains the owner's question.
            waitFor(60_000, "reply") { bot.sent.any { "what is the weather" in it.text } }
            val reply = bot.sent.first { "what is the weather" in it.text }
            assertEquals("owner@im", reply.toUserId)
            // The reply carries the context token of the owner's message, not the stranger's.
            assertEquals("ctx-1", reply.contextToken)
            assertTrue(bot.sent.none { "ignore me" in it.text })
        }
    }

    @Test
    fun unbindingStopsTheChannel() = WechatBotStub("bot-token").use { bot ->
        rule.bindWechat(app, bot)
        rule.onNodeWithText("Unbind").performClick()
        // Unbinding moves the state back to NeedsBinding.
        waitFor(what = "unbound") { app.wechat.state.value == WechatConnectionState.NeedsBinding }
        assertNull(app.wechat.store.account())
        // Messages now reach no task.
        bot.ownerSays("owner@im", "ctx-1", "still there?")
        // Lets the UI and main looper settle so anything the message would trigger has had its
        // chance.
        rule.waitForIdle()
        // generateSequence pops started-service intents until the queue is empty; none may carry
        // ACTION_START_CHANNEL.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.action == TaskService.ACTION_START_CHANNEL })
    }
}
