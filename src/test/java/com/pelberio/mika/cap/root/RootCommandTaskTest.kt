package com.pelberio.mika.cap.root

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.shell.RootGrant
import com.pelberio.mika.task.TaskService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** root_command is offered to a run only while the root commands switch is on and su granted it. */
@RunWith(RobolectricTestRunner::class)
class RootCommandTaskTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val runner by lazy { ServiceRunner(app) }

    /** Runs a goal that asks for root_command and gives the answer. */
    private fun ask(): String {
        val id = app.conversations.newConversation()
        TaskService.start(app, "Please root_command {\"command\":\"id -u\"}", id)
        waitFor(runner, timeoutMs = 60_000) { app.conversations.turns(id).any { it.result != null || it.outcome != null } }
        val turn = app.conversations.turns(id).single()
        return (turn.result ?: turn.outcome).toString()
    }

    @Test
    fun offeredOnlyWhenTheSwitchIsOnAndSuGranted() = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        val root = app.phone.shellManager.root
        // Switch off: the model is not offered root_command, so it answers the text itself.
        assertTrue(ask().startsWith("Answer: Please root_command"))

        // Switch on: su is asked; whatever this machine's su answers decides whether the tool is offered.
        root.setCommands(true)
        waitFor(null, timeoutMs = 60_000) { root.state.value.commandsGrant != RootGrant.Pending }
        val answer = ask()
        assertEquals(answer, root.commandsAllowed(), answer.startsWith("Done:") && "exitCode" in answer)

        // Off again: gone at once.
        root.setCommands(false)
        assertTrue(ask().startsWith("Answer: Please root_command"))
    }
}
