/*
 * Exercises five secretary tools in one conversation, with the model pointed at a
 * ChatCompletionsStub server. The secretary delegates a task that stops at a hand-over to the
 * user, revises it, cancels it and tries to revise it after it has ended. It then remembers text
 * and recalls it. Because say sends one message and waits for a new assistant reply, each step
 * sees the answer to the step before.
 */
package com.pelberio.mika.personal

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.agent.TaskState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** The secretary revises and cancels a task it delegated, and remembers and recalls what the user said. */
@RunWith(RobolectricTestRunner::class)
class PersonalToolsTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val runner by lazy { ServiceRunner(app) }

    /** Sends [text] to the secretary and gives its reply. */
    private fun say(text: String): String {
        // Counting assistant messages before sending means an earlier reply is never taken for
        // this one.
        val before = app.personal.state.value.messages.count { it.role == "assistant" }
        runBlocking { app.personal.send(text) }
        waitFor(runner, 30_000) { app.personal.state.value.messages.count { it.role == "assistant" } > before }
        return app.personal.state.value.messages.last { it.role == "assistant" }.text
    }

    @Test
    fun revisesCancelsRemembersAndRecalls() = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        // A delegated task that waits for the user to sign in, so it is still running.
        say("Please delegate_task {\"title\":\"Shop\",\"goal\":\"Please hand_to_user {\\\"reason\\\":\\\"login\\\",\\\"message\\\":\\\"Sign in\\\"}\"}")
        val task = app.personal.state.value.tasks.single()
        waitFor(runner) { app.taskState.runs.value.firstOrNull { it.conversationId == task.conversationId }?.state?.value is TaskState.WaitingTakeover }

        val revised = say("Please revise_task {\"task_id\":\"${task.id}\",\"instruction\":\"Use the blue card\"}")
        assertTrue(revised, revised.startsWith("Done:") && "补充已交给原任务" in revised)
        // The revise instruction is stored in the task's detail behind the 补充： prefix.
        assertEquals("补充：Use the blue card", app.personal.state.value.tasks.single().detail)

        say("Please cancel_task {\"task_id\":\"${task.id}\"}")
        waitFor(runner) { app.personal.state.value.tasks.single().status == "cancelled" }
        // An ended task is not revised again.
        val late = say("Please revise_task {\"task_id\":\"${task.id}\",\"instruction\":\"Faster\"}")
        assertTrue(late, "已经结束" in late)

        val saved = say("Please remember {\"text\":\"The user takes oat milk\"}")
        assertTrue(saved, "已保存" in saved)
        assertTrue(app.memory.store().items.value.any { it.content == "The user takes oat milk" })
        // The query matches the earlier revise instruction rather than anything remembered, so
        // recall_history is expected to search past chat.
        val found = say("Please recall_history {\"query\":\"blue card\"}")
        assertTrue(found, "Use the blue card" in found)
    }
}
