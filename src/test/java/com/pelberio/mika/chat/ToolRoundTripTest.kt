package com.pelberio.mika.chat

import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolRoundTripTest {
    /** The model calls memory_search; its result goes back to the model, whose answer quotes it. */
    @Test
    fun memorySearchResultReachesTheAnswer() = Rig().use { rig ->
        rig.app.memory.store().add(MemoryKind.fact, "The dentist is Dr. Weiss on Elm Street", listOf("dentist"),
            MemorySource("user_said", "my dentist is Dr. Weiss", null, System.currentTimeMillis()))
        assertTrue(rig.send("""Who is my dentist? memory_search {"query":"dentist"}"""))
        val done = rig.status<ExchangeStatus.Done>()
        assertTrue(done.answer, done.answer.startsWith("Done: ") && "Dr. Weiss" in done.answer)
        val id = rig.chat.ui.value.conversationId!!
        rig.until { rig.app.conversations.turns(id).isNotEmpty() }
        assertEquals(done.answer, rig.app.conversations.turns(id).single().outcome)
    }

    /** The task token budget from the during-work settings stops the run before the call after the one that spent it. */
    @Test
    fun theTaskTokenBudgetStopsTheRun() = Rig().use { rig ->
        val flags = FeatureFlags.get(rig.app)
        flags.setTaskTokenBudget(10)
        try {
            assertTrue(rig.send("""Who is my dentist? memory_search {"query":"dentist"}"""))
            val failed = rig.status<ExchangeStatus.Failed>()
            assertTrue(failed.reason, "10" in failed.reason)
        } finally {
            flags.setTaskTokenBudget(null) // the flags live for the whole process
        }
    }
}
