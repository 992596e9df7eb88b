/*
 * Covers branching and retrying a saved turn. The local await runs a suspend block on the main
 * dispatcher and waits for it with the rig's polling loop. The test saves two turns, branches from
 * the first, and retries the second. It expects both new chats to copy only the earlier turn, and
 * the original to keep both. A retry also puts the retried goal back in the new chat's input.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.ui.ExchangeStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BranchRetryTest {
    /**
     * Dispatchers.Main runs on the main looper, which only advances when until idles it. So the
     * block is driven by polling instead of by blocking the test thread.
     */
    private fun <T> Rig.await(block: suspend () -> T): T {
        val job: Deferred<T> = CoroutineScope(Dispatchers.Main).async { block() }
        until { job.isCompleted }
        // getCompleted is an opt-in API, hence the suppression. It returns the result, or rethrows
        // what the block failed with.
        @Suppress("OPT_IN_USAGE") return job.getCompleted()
    }

    /** Branching copies the turns through one into a new chat; retry copies those before it and drafts its goal. */
    @Test
    fun turnIsBranchedAndRetried() = Rig().use { rig ->
        rig.send("Pick a restaurant")
        rig.status<ExchangeStatus.Done>()
        rig.send("Book a table for two")
        // status<> looks only at the last exchange, so this waits for both exchanges and for the
        // second to be Done.
        rig.until { rig.chat.ui.value.exchanges.size == 2 && rig.last().status is ExchangeStatus.Done }
        val original = rig.chat.ui.value.conversationId!!
        // Branching works on saved turns, so the test waits until both are stored and no run is
        // active.
        rig.until { rig.app.conversations.turns(original).size == 2 && !rig.chat.currentRunning() }
        // The assertion fixes that exchange id "u1" maps to turn index 1.
        assertEquals(1, rig.chat.branchTurn("u1"))

        // Branching from index 0 keeps the turns up to and including it. Of the two turns, only
        // the first goes to the new chat.
        val branch = rig.await { rig.chat.branchFrom(0) }!!
        assertNotEquals(original, branch)
        assertEquals(listOf("Pick a restaurant"), rig.app.conversations.turns(branch).map { it.userText })
        assertEquals(2, rig.app.conversations.turns(original).size)

        rig.chat.switchTo(original)
        rig.until { rig.chat.ui.value.conversationId == original && rig.chat.ui.value.exchanges.size == 2 }
        // retryTurn("u1") gives the point that branchBefore copies up to, not including. The new
        // chat keeps one of the two turns and returns the retried goal as its text.
        val retry = rig.await { rig.chat.branchBefore(rig.chat.retryTurn("u1")!!) }!!
        assertEquals("Book a table for two", retry.text)
        assertEquals(listOf("Pick a restaurant"), rig.app.conversations.turns(retry.conversationId).map { it.userText })
        rig.chat.switchTo(retry.conversationId)
        rig.until { rig.chat.ui.value.conversationId == retry.conversationId }
        // The retried goal comes back as the composer's draft, not as a sent turn.
        assertEquals("Book a table for two", rig.chat.ui.value.input)
    }
}
