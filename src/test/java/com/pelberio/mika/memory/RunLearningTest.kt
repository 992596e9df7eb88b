package com.pelberio.mika.memory

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.task.TaskService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub

/** After a run, the facts the user stated in it are extracted into memory and noted on the run's turn. */
@RunWith(RobolectricTestRunner::class)
class RunLearningTest {
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun learningAfterARunSavesTheUsersStatedFact() {
        ChatCompletionsStub().use { stub ->
            useStubModel(app, stub)
            val chat = app.conversations.newConversation()
            // The stub echoes the extractor's prompt, so the second line reads back as one extracted fact.
            TaskService.start(app, "I live in Paris.\nfact | The user lives in Paris | I live in Paris", chat)
            waitFor(ServiceRunner(app), 30_000) { app.conversations.turns(chat).any { it.memoryNotes.isNotEmpty() } }
            val note = app.conversations.turns(chat).single().memoryNotes.single()
            assertEquals("saved" to "The user lives in Paris", note.action to note.content)
            val item = app.memory.store().items.value.single { it.id == note.memoryId }
            assertEquals("extracted" to "I live in Paris", item.source?.kind to item.source?.quote)
        }
    }
}
