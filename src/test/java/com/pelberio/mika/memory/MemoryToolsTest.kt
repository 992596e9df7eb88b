/*
 * Runs one task whose goal asks for memory_search and checks the answer finds a memory placed
 * straight into the store. The store gets a fact with a user_edit source before the run starts.
 * The test then waits up to 30 s for the conversation's single turn to end and expects a "Done:"
 * answer that contains the stored content.
 */
package com.pelberio.mika.memory

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.task.TaskService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** The agent's memory_search tool reads the memories the memory page keeps. */
@RunWith(RobolectricTestRunner::class)
class MemoryToolsTest {
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun memorySearchFindsAStoredMemory() {
        ChatCompletionsStub().use { stub ->
            useStubModel(app, stub)
            val store = app.memory.store()
            store.add(MemoryKind.fact, "The user lives in Lyon", listOf("city"),
                MemorySource("user_edit", "I live in Lyon", null, store.clock())).getOrThrow()
            val chat = app.conversations.newConversation()
            TaskService.start(app, """Use memory_search {"query":"Lyon"}""", chat)
            waitFor(ServiceRunner(app), 30_000) { app.conversations.turns(chat).any { it.outcome != null || it.result != null } }
            // The result is taken before the outcome, and a turn with neither gives an empty
            // string.
            val answer = app.conversations.turns(chat).single().let { it.result ?: it.outcome }.orEmpty()
            assertTrue(answer, answer.startsWith("Done:") && answer.contains("lives in Lyon"))
        }
    }
}
