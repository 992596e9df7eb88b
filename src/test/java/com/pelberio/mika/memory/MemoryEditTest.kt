/*
 * Exercises the memory_edit tool through full task runs against the chat completions stub. run
 * starts a task in a new conversation and waits up to 30 s for the single turn to have a result or
 * outcome, then returns that text. One test seeds a memory and asks for an update quoting the
 * goal's own words, then checks the new content and source. Another checks that a vetoed quote, or
 * one matching two candidates, leaves the memory unchanged. The last writes a broken memory file
 * and checks that the next save moves it aside.
 */
package com.pelberio.mika.memory

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.task.TaskService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** The agent's memory_edit tool changes a stored memory only with the user's own words from the run. */
@RunWith(RobolectricTestRunner::class)
class MemoryEditTest {
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    private fun run(goal: String): String {
        val chat = app.conversations.newConversation()
        TaskService.start(app, goal, chat)
        waitFor(ServiceRunner(app), 30_000) { app.conversations.turns(chat).any { it.outcome != null || it.result != null } }
        // The result is taken before the outcome. orEmpty turns a turn with neither into an empty
        // string.
        return app.conversations.turns(chat).single().let { it.result ?: it.outcome }.orEmpty()
    }

    @Test
    fun memoryEditSavesTheUsersOwnWords() {
        ChatCompletionsStub().use { stub ->
            useStubModel(app, stub)
            val store = app.memory.store()
            // add returns a Result holding a Change. getOrThrow fails the test on a refusal, and
            // the cast expects an Added change so the new id can be read.
            val id = (store.add(MemoryKind.fact, "The user lives in Lyon", listOf("city"),
                MemorySource("user_edit", "I live in Lyon", null, store.clock())).getOrThrow() as Change.Added).item.id
            val quote = "Please update my city, I moved to Paris"
            // The goal starts with the quote word for word, so the quote given to memory_edit is
            // text the user actually wrote in this run.
            val answer = run("""$quote. memory_search {"query":"Lyon"} then memory_edit """ +
                """{"op":"update","id":"$id","content":"The user lives in Paris","quote":"$quote"}""")
            assertTrue(answer, answer.startsWith("Done:"))
            val item = store.items.value.single { it.id == id }
            assertEquals("The user lives in Paris", item.content)
            // After the edit the source is user_said with the quote, in place of the seeded
            // user_edit source.
            assertEquals("user_said" to quote, item.source?.kind to item.source?.quote)
        }
    }

    @Test
    fun memoryEditRefusesVetoedOrAmbiguousRequests() {
        ChatCompletionsStub().use { stub ->
            useStubModel(app, stub)
            val store = app.memory.store()
            fun add(text: String) = (store.add(MemoryKind.fact, text, listOf("city"),
                MemorySource("user_edit", text, null, store.clock())).getOrThrow() as Change.Added).item.id
            val id = add("The user lives in Lyon")
            // The user's message vetoes the change its quote asks for.
            run("""Don't update my city. memory_search {"query":"Lyon"} then memory_edit """ +
                """{"op":"update","id":"$id","content":"The user lives in Nice","quote":"update my city"}""")
            // Two candidates, and the quote does not name which one.
            add("The user works in Lyon")
            // The second memory also mentions Lyon, so a search for Lyon finds two candidates.
            run("""Please update my city. memory_search {"query":"Lyon"} then memory_edit """ +
                """{"op":"update","id":"$id","content":"The user lives in Nice","quote":"Please update my city"}""")
            // The runs' answers are not checked. What matters is that after both runs the first
            // item still holds its Lyon content.
            assertEquals("The user lives in Lyon", store.items.value.single { it.id == id }.content)
        }
    }

    /** A memory file that cannot be read is kept aside, not replaced by the next memory saved. */
    @Test
    fun unreadableMemoryFileIsKeptAside() {
        // The file sits in its own directory, so the listing below sees only this store's files.
        val file = File(app.filesDir, "unreadable/memory-v1.json").apply { parentFile!!.mkdirs(); writeText("{broken") }
        // A fresh MemoryStore over the broken file still accepts an add.
        MemoryStore(file).add(MemoryKind.fact, "The user drinks tea", listOf("tea"), MemorySource("user_edit", "tea", null, 1L)).getOrThrow()
        // Exactly one sibling named memory-v1.json.corrupt-<suffix> must exist, and it must hold
        // the original broken text.
        assertEquals(listOf("{broken"), file.parentFile!!.listFiles()!!.filter { it.name.startsWith("memory-v1.json.corrupt-") }.map { it.readText() })
    }
}
