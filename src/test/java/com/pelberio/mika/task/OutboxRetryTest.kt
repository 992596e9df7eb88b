/*
 * Checks that a WeChat reply whose send fails is kept in the outbox as Failed and is sent again
 * once recovery runs. The compose rule launches MainActivity so the stubbed bot can be bound. The
 * owner's message arrives while the bot's sends are down, and the test waits for the failed Result
 * delivery. It then restores sending, calls recovery directly as a start would, and expects the
 * reply to go out on the original context token and the outbox to empty.
 */
package com.pelberio.mika.task

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.mcp.Harness
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.wechat.bindWechat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub
import stubs.wechat.WechatBotStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class OutboxRetryTest {
    @get:Rule val rule = mainThreadComposeRule(MainActivity::class.java)
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    /** A WeChat result whose send fails stays in the outbox and goes out at the next start's recovery. */
    @Test
    fun failedResultIsKeptAndResentAtStart() = ChatCompletionsStub().use { llm ->
        WechatBotStub("bot-token").use { bot ->
            AndroidKeyStoreStub.install()
            Harness.useModel(app, llm.baseUrl)
            rule.bindWechat(app, bot)
            // From here on, every send through the stub bot fails until the flag is cleared.
            bot.sendsDown = true
            bot.ownerSays("owner@im", "ctx-1", "what is the weather")
            Harness.runService(app, TaskService::class.java, TaskService.ACTION_START_CHANNEL)
            waitFor(60_000, "failed result") {
                app.outbox.pending().any { it.delivery is Delivery.Result && it.state == DeliveryState.Failed }
            }
            // While sends are down, nothing containing the question may have reached the bot.
            assertTrue(bot.sent.none { "what is the weather" in it.text })
            bot.sendsDown = false
            app.runRecovery.recover()
            waitFor(what = "resent") { bot.sent.any { "what is the weather" in it.text } }
            // The resent reply must keep the context token of the message it answers, here
            // "ctx-1".
            assertEquals("ctx-1", bot.sent.first { "what is the weather" in it.text }.contextToken)
            waitFor(what = "outbox empty") { app.outbox.pending().isEmpty() }
        }
    }
}
