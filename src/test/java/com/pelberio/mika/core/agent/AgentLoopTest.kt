/*
 * Runs AgentLoop with an inline ChatModel that first calls request_confirmation and answers with
 * text once the last message holds a tool result. A coroutine answers the confirmation as soon as
 * the loop's state reaches WaitingConfirmation. The run must still end Succeeded, so an answer
 * that arrives before the loop waits is not dropped.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.general.RequestConfirmation
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentLoopTest {
    /** An answer given the moment the confirmation shows is taken, not lost before the loop waits. */
    @Test
    fun confirmationAnsweredAsSoonAsItShowsIsTaken() = runBlocking {
        val model = object : ChatModel {
            override val name = "rule"
            override val capabilities = Capabilities()
            // The reply depends only on the last message: once a tool result is there, the
            // confirmation came back and the model finishes.
            override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>) = ModelReply(
                if (messages.last().parts.any { it is Part.ToolResult }) listOf(Part.Text("Deleted"))
                else listOf(Part.ToolCall("c1", "request_confirmation", """{"action":"other","app":"Mail","detail":"Delete 40 old mails"}""")),
            )
        }
        val loop = AgentLoop(model, ToolDispatcher(listOf(RequestConfirmation), ToolContext(ToolConfig())), "", 5)
        // Unconfined runs the coroutine at once, up to its first suspension, so it is already
        // watching state before run() begins.
        launch(Dispatchers.Unconfined) {
            loop.state.first { it is TaskState.WaitingConfirmation }
            loop.answerConfirmation(ConfirmChoice.Once)
        }
        // A lost answer would leave the loop waiting indefinitely; the timeout turns that into a
        // test failure.
        val end = withTimeout(10_000) { loop.run("Clean my inbox", emptyList()) }
        assertTrue(end.toString(), end is TaskState.Succeeded)
    }
}
