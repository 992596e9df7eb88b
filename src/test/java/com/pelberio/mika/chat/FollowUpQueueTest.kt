/*
 * In queue mode, text sent during a run waits its turn. A request_confirmation call holds the
 * first run open. The test switches to queue mode and sends a follow-up, then checks the follow-up
 * is queued, not run. After approving the first run, the follow-up must run as a second stored
 * turn, and the queue must end empty.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.FollowUpMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FollowUpQueueTest {
    /** In queue mode text sent during a run waits, then runs as its own turn once the run ends. */
    @Test
    fun queuedMessageRunsAfterTheCurrentRun() = Rig().use { rig ->
        rig.send("""Order it. request_confirmation {"action":"other","app":"Shop","detail":"Order"}""")
        // The run waits here for the user, so the next send is guaranteed to land while a run is
        // active.
        val ask = rig.status<ExchangeStatus.NeedsConfirmation>()
        rig.chat.setFollowUpMode(FollowUpMode.Queue)
        rig.send("Then track the parcel")
        // The follow-up counts as one queue entry and does not become an exchange yet.
        rig.until { rig.app.followUpQueue.all().size == 1 }
        // Approval lets the first run finish, which is the point at which the queued text may
        // start.
        rig.chat.approve(ask.key)
        val id = rig.chat.ui.value.conversationId!!
        // Two stored turns mean the queued text ran as its own turn, not as input to the first
        // run.
        rig.until { rig.app.conversations.turns(id).size == 2 }
        assertEquals("Answer: Then track the parcel", rig.app.conversations.turns(id)[1].outcome)
        rig.until { rig.last().status is ExchangeStatus.Done && rig.last().goal == "Then track the parcel" }
        // Once the queued turn has run, the queue is empty again.
        assertEquals(0, rig.app.followUpQueue.all().size)
    }
}
