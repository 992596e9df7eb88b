/*
 * Starts TaskService in a new conversation with a message that names schedule_task, with the model
 * pointed at a ChatCompletionsStub server. The test checks the booked plan's goal, that its thread
 * is that conversation, that its source is Model and that nextAtMs matches the given ISO time. A
 * second message in the same conversation uses the pause op with the plan's id and expects the
 * plan to be disabled.
 */
package com.pelberio.mika.plans

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.trigger.TriggerSource
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TriggerRuntime
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** The agent's schedule_task tool creates and pauses plans in the store the plans page shows. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTaskToolTest {
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun toolCreatesAndPausesAPlanOfItsConversation() {
        ChatCompletionsStub().use { stub ->
            useStubModel(app, stub)
            val runner = ServiceRunner(app)
            val chat = app.conversations.newConversation()
            // The time is one day ahead, so the plan stays pending for the whole test.
            val at = Instant.now().plusSeconds(86_400).toString()
            TaskService.start(app, """Use schedule_task {"goal":"call mom","at":"$at"}""", chat)
            waitFor(runner, 30_000) { TriggerRuntime.list(app).isNotEmpty() }
            val plan = TriggerRuntime.list(app).single()
            assertEquals("call mom", plan.goal)
            assertEquals(chat, plan.threadId)
            assertEquals(TriggerSource.Model, plan.source)
            assertEquals(Instant.parse(at).toEpochMilli(), plan.nextAtMs)

            // The first run has ended (answered, judged and learnt from) before the next goal.
            waitFor(runner, 30_000) { app.conversations.turns(chat).isNotEmpty() && app.taskState.runs.value.isEmpty() }
            // The pause message is started only after the first run has left taskState.runs, so
            // the two runs are never live together.
            TaskService.start(app, """Use schedule_task {"op":"pause","triggerId":"${plan.id}"}""", chat)
            waitFor(runner, 30_000) { !TriggerRuntime.list(app).single().enabled }
            assertFalse(TriggerRuntime.list(app).single().enabled)
        }
    }
}
