/*
 * Points the Main role at a ChatCompletionsStub server and sends the secretary a message that
 * names delegate_task with a title and goal. The test checks that one task is recorded and that
 * TaskService is started with the task's goal and conversation id. It also checks that the chat
 * shows a task entry followed by an assistant reply starting with Done:.
 */
package com.pelberio.mika.personal

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub

/** The secretary hands a task the user gives it to TaskService and answers in its chat. */
@RunWith(RobolectricTestRunner::class)
class PersonalDelegateTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun delegatesATaskAndAnswers() = ChatCompletionsStub().use { llm ->
        AndroidKeyStoreStub.install()
        // Adds the ChatCompletionsStub server as a provider, makes it the Main model and marks it
        // tested, so the secretary's turn goes to llm.baseUrl.
        val id = app.providers.add("Stub", ProviderConfig.Kind.Custom, llm.baseUrl, "sk-test")
        app.providers.use(ModelRole.Main, id, "stub-model")
        app.providers.setTested(id, true)

        runBlocking { app.personal.send("Please delegate_task {\"title\":\"Weather\",\"goal\":\"Check tomorrow's weather\"}") }

        // Polls for up to 30 seconds and idles the main looper on each pass so that work posted
        // there runs. Past the deadline, the assertion fails and prints the current state.
        val deadline = System.currentTimeMillis() + 30_000
        while (app.personal.state.value.messages.none { it.role == "assistant" }) {
            assertTrue("no reply: ${app.personal.state.value}", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.yield()
        }
        val task = app.personal.state.value.tasks.single()
        assertEquals("Check tomorrow's weather", task.goal)
        // Drains started services until the first one aimed at TaskService, skipping any other
        // service started before it.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TaskService::class.java.name }
        // Extras are matched by value, whatever their keys, so both the goal and the conversation
        // id must appear among them.
        assertTrue(started.extras!!.keySet().any { started.extras!!.get(it) == "Check tomorrow's weather" })
        assertTrue(started.extras!!.keySet().any { started.extras!!.get(it) == task.conversationId })
        // The delegation shows as a task entry in the chat, then the secretary answers.
        assertTrue(app.personal.state.value.messages.any { it.role == "task" && it.taskId == task.id })
        val reply = app.personal.state.value.messages.last { it.role == "assistant" }
        assertTrue(reply.text, reply.text.startsWith("Done:"))
    }
}
