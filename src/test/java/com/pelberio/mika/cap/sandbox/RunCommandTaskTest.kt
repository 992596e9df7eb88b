/*
 * Sends a goal through TaskService to the stub model, whose reply calls run_command. The test
 * polls until the conversation's single turn has a result or outcome, then checks the command's
 * output in the answer and its file in the workspace.
 */
package com.pelberio.mika.cap.sandbox

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.task.TaskService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** A goal sent to TaskService whose model calls run_command gets the command's output in its answer. */
@RunWith(RobolectricTestRunner::class)
class RunCommandTaskTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun runCommandInARunAnswersWithItsOutput() = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        // The network is allowed so the run cannot be refused for missing network isolation.
        app.sandboxState.networkAllowed = true
        val id = app.conversations.newConversation()
        // The escaped dollar keeps Kotlin from interpolating, so the shell computes 6*7. Only real
        // output can contain MARK_42.
        TaskService.start(app, "Please run_command {\"command\":\"echo MARK_\$((6*7)) > out.txt; cat out.txt\"}", id)
        waitFor(ServiceRunner(app), timeoutMs = 60_000) { app.conversations.turns(id).any { it.result != null || it.outcome != null } }
        val turn = app.conversations.turns(id).single()
        val answer = (turn.result ?: turn.outcome).toString()
        assertTrue(answer, answer.startsWith("Done:") && "MARK_42" in answer)
        // The file sits in the workspace named by the conversation id, which shows run_command ran
        // there.
        assertTrue(java.io.File(SandboxDirs(app).workspace(id), "out.txt").isFile)
    }
}
