/*
 * A request_confirmation call pauses a run until the user acts on the exchange's key. The same
 * call is sent twice in one chat. Approving it must produce an answer carrying "approved":true,
 * and declining it one carrying user_declined.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmTest {
    /**
     * Shared by both sends, so the approve and decline paths differ only in the user's choice.
     */
    private val call = """request_confirmation {"action":"other","app":"Mail","detail":"Delete 40 old mails"}"""

    /** request_confirmation waits for the user: Allow lets the step run, Decline refuses it. */
    @Test
    fun stepIsApprovedOrDeclined() = Rig().use { rig ->
        rig.send("Clean my inbox. $call")
        val ask = rig.status<ExchangeStatus.NeedsConfirmation>()
        assertTrue(ask.detail, "Delete 40 old mails" in ask.detail)
        // The key taken from the NeedsConfirmation status selects which pending step is approved.
        rig.chat.approve(ask.key)
        val approved = rig.status<ExchangeStatus.Done>().answer
        assertTrue(approved, "\"approved\":true" in approved)

        rig.send("Again. $call")
        // The second run reuses the conversation. status<> reads the newest exchange, so this key
        // belongs to the second request.
        rig.chat.decline(rig.status<ExchangeStatus.NeedsConfirmation>().key)
        val declined = rig.status<ExchangeStatus.Done>().answer
        assertTrue(declined, "user_declined" in declined)
    }
}
