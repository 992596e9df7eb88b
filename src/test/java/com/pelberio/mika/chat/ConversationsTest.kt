/*
 * Checks that conversations made through the chat keep their own exchanges and stored turns. The
 * test runs a turn in each of two chats and switches back to the first. It then renames the first,
 * searches for a word from the second, and deletes the second.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    /** New, switch, rename, search and delete conversations through the chat. */
    @Test
    fun conversationsAreKeptApart() = Rig().use { rig ->
        rig.send("Plan the trip to Lisbon")
        rig.status<ExchangeStatus.Done>()
        // A conversation id exists only after the first send, hence the non-null assertion once
        // the run is Done.
        val first = rig.chat.ui.value.conversationId!!
        rig.chat.newConversation()
        // newConversation empties the exchanges at once, since this is checked without waiting.
        assertEquals(emptyList<Any>(), rig.chat.ui.value.exchanges)
        rig.send("Find a plumber")
        rig.status<ExchangeStatus.Done>()
        val second = rig.chat.ui.value.conversationId!!
        assertNotEquals(first, second)
        // The search below reads stored turns, so the second chat's turn must be saved first.
        rig.until { rig.app.conversations.turns(second).isNotEmpty() }

        rig.chat.switchTo(first)
        rig.until { rig.chat.ui.value.conversationId == first }
        assertEquals(listOf("Plan the trip to Lisbon"), rig.chat.ui.value.exchanges.map { it.goal })

        // The padded title is stored trimmed: "  Lisbon  " becomes "Lisbon".
        rig.chat.renameConversation(first, "  Lisbon  ")
        assertEquals("Lisbon", rig.app.conversations.title(first))
        // The search runs over the current conversation list, and only the plumber chat may match.
        val hits = rig.app.conversations.search.search("plumber", rig.app.conversations.list()).hits
        assertEquals(listOf(second), hits.map { it.conversation.id })

        rig.chat.deleteConversation(second)
        // Deletion is awaited, because the list changes only after it completes.
        rig.until { rig.app.conversations.list().map { it.id } == listOf(first) }
    }
}
