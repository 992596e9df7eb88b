/*
 * Stopping a run must end it as cancelled, both on screen and in the saved conversation. An
 * ask_user call parks the run in NeedsInput, so a run is reliably still live when cancel is
 * called.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.ui.ComposerMode
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CancelTest {
    /** Stop during a run ends it as cancelled, saves the turn so, and frees the composer. */
    @Test
    fun stopEndsTheRun() = Rig().use { rig ->
        rig.send("""Book it. ask_user {"question":"Which day?"}""")
        rig.status<ExchangeStatus.NeedsInput>()
        rig.chat.cancel()
        rig.status<ExchangeStatus.Cancelled>()
        // The composer returning to Idle and the task state leaving busy are both awaited, because
        // they settle after the status changes.
        rig.until { rig.chat.ui.value.composer == ComposerMode.Idle && !rig.app.taskState.busy.value }
        val id = rig.chat.ui.value.conversationId!!
        // Saving the turn happens after the run ends, so the test polls for it. single() also
        // requires exactly one stored turn.
        rig.until { rig.app.conversations.turns(id).isNotEmpty() }
        assertEquals("cancelled", rig.app.conversations.turns(id).single().status)
    }
}
