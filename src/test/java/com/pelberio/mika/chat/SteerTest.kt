/*
 * Starts a run that pauses on a confirmation and sends a second message while the composer is
 * busy. After approval, that message must join the run as a steer, shape the model's answer and be
 * saved with the turn.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.task.SteerState
import com.pelberio.mika.ui.ComposerMode
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SteerTest {
    /** Text sent while a run works joins that run at its next step; the model then answers it. */
    @Test
    fun messageSentDuringARunSteersIt() = Rig().use { rig ->
        rig.send("""Send the mail. request_confirmation {"action":"other","app":"Mail","detail":"Send"}""")
        val ask = rig.status<ExchangeStatus.NeedsConfirmation>()
        assertEquals(ComposerMode.Busy, rig.chat.ui.value.composer)
        rig.send("Use my work address")
        // The second send starts no new exchange; the wait ends when the last exchange lists
        // exactly one steer.
        rig.until { rig.last().steers.singleOrNull() != null }
        rig.chat.approve(ask.key)
        // The answer echoes the steer text, so after approval the steer reached the model as the
        // newest message.
        assertEquals("Answer: Use my work address", rig.status<ExchangeStatus.Done>().answer)
        rig.until { rig.last().steers.single().state == SteerState.Joined }
        val id = rig.chat.ui.value.conversationId!!
        rig.until { rig.app.conversations.turns(id).isNotEmpty() }
        assertEquals(listOf("Use my work address"), rig.app.conversations.turns(id).single().steers)
    }
}
