/*
 * An unsent draft belongs to its conversation. It must clear in a new chat and come back when the
 * user switches to the chat it was typed in.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraftTest {
    /** Half-typed text stays with its conversation when the user goes to another chat and back. */
    @Test
    fun unsentTextFollowsItsConversation() = Rig().use { rig ->
        rig.send("Check the weather")
        rig.status<ExchangeStatus.Done>()
        val first = rig.chat.ui.value.conversationId!!
        // Typing waits until the run has ended, so the draft is not tied to a running turn.
        rig.until { !rig.chat.currentRunning() }
        rig.chat.input("and tomorrow's forecast")
        rig.chat.newConversation()
        // A new conversation starts with an empty input even though the previous chat had a draft.
        assertEquals("", rig.chat.ui.value.input)
        rig.chat.switchTo(first)
        rig.until { rig.chat.ui.value.conversationId == first }
        assertEquals("and tomorrow's forecast", rig.chat.ui.value.input)
    }
}
