/*
 * Checks that a run waiting for the user can be taken over and handed back through the
 * notification's actions alone, with no direct calls into the run. The stub model drives the task
 * into a waiting state, and `tap` then follows the notification to the activity it opens, once for
 * "Take over" and once for "Hand back". Between the two taps the test checks that the web handover
 * is showing. After the hand-back it checks that the run's answer reports the hand-back and that
 * the handover is cleared.
 */
package com.pelberio.mika.takeover

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ChatCompletionsStub

/** The run's notification actions open TakeoverActivity: the user takes the run's web page and hands it back. */
@RunWith(RobolectricTestRunner::class)
class TakeoverNotificationTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val runner = ServiceRunner(app)

    /**
     * Searches every notification the shadow NotificationManager holds and returns the first
     * action whose title matches; `orEmpty` covers notifications that have no actions.
     */
    private fun action(title: String): Notification.Action? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == title }

    /** Taps the notification action [title] once it is offered and runs the activity it opens. */
    private fun tap(title: String) {
        waitFor(runner) { action(title) != null }
        // Sending the action's PendingIntent only records the started activity under Robolectric,
        // so the next lines have to build that activity themselves.
        action(title)!!.actionIntent.send()
        // Drains the queue of started activities until it reaches a TakeoverActivity intent; the
        // sequence ends at null, so `first` throws if none was started.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == TakeoverActivity::class.java.name }
        // TakeoverActivity has to finish during create, which is what makes each tap leave no
        // screen behind.
        assertTrue(Robolectric.buildActivity(TakeoverActivity::class.java, Intent(opened)).create().get().isFinishing)
    }

    @Test
    fun takeOverAndHandBackFromTheNotification() = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        val id = app.conversations.newConversation()
        // The screenshot runs first, so the run already has a web page by the time it hands
        // control to the user.
        TaskService.start(app, "Look: web_screenshot {\"savePath\":\"/workspace/shop.png\"} then hand_to_user {\"reason\":\"login\",\"message\":\"Sign in to the shop\"}", id)
        // Uses a 60 s limit instead of the default, because two tool calls have to pass through
        // the stub model first.
        waitFor(runner, 60_000) { app.taskState.shownRun?.state?.value is TaskState.WaitingTakeover }
        val run = app.taskState.shownRun!!

        tap("Take over")
        waitFor(runner) { run.takeover!!.handedOver }
        // The handover's `reason` carries the tool's message text, not its "login" reason.
        assertEquals("Sign in to the shop", WebHandover.shown.value?.reason)
        tap("Hand back")
        waitFor(runner) { app.conversations.turns(id).any { it.result != null || it.outcome != null } }
        val answer = app.conversations.turns(id).single().let { (it.result ?: it.outcome).toString() }
        assertTrue(answer, "handed_back" in answer)
        // Handing back has to clear the shown handover as well as resume the run.
        assertNull(WebHandover.shown.value)
    }
}
