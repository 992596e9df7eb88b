package com.pelberio.mika.chat

import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TakeoverTest {
    /**
     * notify_user with a takeover reason waits for the user. Without a phone to move the app to,
     * taking over reports the problem and the run keeps waiting; "finished it myself" resumes it.
     */
    @Test
    fun takeoverWaitEndsWhenTheUserFinishesIt() = Rig().use { rig ->
        rig.send("""Log in. notify_user {"reason":"login","message":"Please sign in to the bank"}""")
        val wait = rig.status<ExchangeStatus.NeedsTakeover>()
        assertEquals("Please sign in to the bank", wait.message)
        val run = rig.app.taskState.runs.value.single()
        rig.chat.takeOver()
        rig.until { run.takeover?.problem?.value == Takeover.Problem.MoveToMainFailed }
        assertEquals(Takeover.Stage.None, rig.chat.ui.value.takeoverStage)
        rig.chat.finishedMyself()
        val done = rig.status<ExchangeStatus.Done>()
        assertEquals("Answer: The user took over the screen (login) and ended it: finished_by_user", done.answer)
    }
}
