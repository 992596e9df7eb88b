/*
 * Drives a chat through Rig. The first exchange's answer is quoted into the next message. The test
 * checks three things: a blank quote is ignored, the composer's quote clears once sent, and the
 * reply carries the answer as a "> " line ahead of the new words.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuoteTest {
    /** A quoted answer rides in front of the next message to the model, and the composer lets it go. */
    @Test
    fun quotedAnswerGoesWithTheNextMessage() = Rig().use { rig ->
        rig.send("Check the weather")
        val answer = rig.status<ExchangeStatus.Done>().answer
        rig.until { !rig.chat.currentRunning() }
        rig.chat.quote(QuoteMessage.From.Mika, "  ")
        assertNull(rig.chat.ui.value.quote)
        rig.chat.quote(QuoteMessage.From.Mika, answer)
        rig.send("Why?")
        assertNull(rig.chat.ui.value.quote)
        val reply = rig.status<ExchangeStatus.Done>().answer
        assertTrue(reply, reply.contains("> $answer"))
        // Removing the "Answer: " prefix leaves the message as the model got it, and words() must
        // reduce that to "Why?" without the quoted line.
        assertEquals("Why?", QuoteMessage.words(reply.removePrefix("Answer: ")))
    }
}
