package com.pelberio.mika.takeover

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ChatCompletionsStub

/** A run that hands the screen to the user waits; the notification's hand-back action lets it go on. */
@RunWith(RobolectricTestRunner::class)
class TakeoverHandBackTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun handBackFromTheNotificationResumesTheRun() = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        val runner = ServiceRunner(app)
        val id = app.conversations.newConversation()
        TaskService.start(app, "Please hand_to_user {\"reason\":\"login\",\"message\":\"Sign in to the shop\"}", id)
        waitFor(runner) { app.taskState.shownRun?.state?.value is TaskState.WaitingTakeover }
        val run = app.taskState.shownRun!!

        // The controls (capsule card, notification) open TakeoverActivity with the run and its wait key.
        val key = run.takeover!!.waitKey!!
        val sent = Intent(app, TakeoverActivity::class.java).setAction("com.pelberio.mika.task.TAKE_OVER")
            .putExtra(TaskService.EXTRA_RUN, run.key).putExtra(TaskService.EXTRA_WAIT_KEY, key)
        fun act(intent: Intent) = Robolectric.buildActivity(TakeoverActivity::class.java, intent).create().get()
        // With no phone side the app cannot be moved to the main screen: a problem, and the run waits.
        assertTrue(act(sent).isFinishing)
        waitFor(runner) { run.takeover!!.problem.value == Takeover.Problem.MoveToMainFailed }
        // A stale wait key is ignored: the run keeps waiting.
        act(Intent(sent).setAction("com.pelberio.mika.task.HAND_BACK").putExtra(TaskService.EXTRA_WAIT_KEY, key + 1))
        waitFor(runner) { shadowOf(app).peekNextStartedService() == null }
        assertTrue(run.state.value is TaskState.WaitingTakeover)

        act(Intent(sent).setAction("com.pelberio.mika.task.HAND_BACK"))
        waitFor(runner) { app.conversations.turns(id).any { it.result != null || it.outcome != null } }
        val turn = app.conversations.turns(id).single()
        assertEquals("Answer: The user took over the screen (login) and ended it: handed_back", turn.result ?: turn.outcome)
    }
}
