/*
 * Launches MainActivity and drives the plans page as a user would. Each step is checked against
 * TriggerRuntime's store, the shadow AlarmManager and the started services. A plan is created in
 * the editor, run at once, renamed through Edit time, switched off and deleted. A new plan must be
 * enabled with an alarm at its nextAtMs, and Run now must start TaskService with
 * ACTION_START_TRIGGER. Editing must keep the plan's id, switching off must remove the alarm, and
 * deleting must empty the list.
 */
package com.pelberio.mika.plans

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.self.SelfScreen
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.pelberio.mika.ui.mainThreadComposeRule

/** The plans page: a plan made, run, edited, switched off and deleted as the user does it. */
@RunWith(RobolectricTestRunner::class)
class PlansPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun openPlans() {
        rule.waitForIdle() // the first start has shown its welcome page before the agent opens a page
        // The page is opened through selfUi rather than by tapping. The empty-list text shows that
        // it has drawn.
        app.selfUi.openScreen(SelfScreen.Plans)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("No plans yet").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Tapping a plan's title reveals its actions, and the action is then tapped by its text.
     */
    private fun tapPlan(title: String, action: String) {
        rule.onNodeWithText(title).performClick()
        rule.onNodeWithText(action).performClick()
        rule.waitForIdle()
    }

    @Test
    fun createRunEditToggleAndDeleteAPlan() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPlans()
            rule.onNodeWithContentDescription("New plan").performClick()
            rule.onNodeWithTag("plan-editor-content").performTextInput("water the plants")
            rule.onNodeWithTag("plan-editor-save").performClick()
            rule.onNodeWithText("water the plants").assertExists()
            val plan = TriggerRuntime.list(app).single()
            assertTrue(plan.enabled)
            assertEquals(plan.nextAtMs, alarms.nextScheduledAlarm?.triggerAtTime)

            tapPlan("water the plants", "Run now")
            val started = shadowOf(app).nextStartedService
            assertEquals(TaskService.ACTION_START_TRIGGER, started?.action)
            assertEquals("water the plants", started?.getStringExtra("goal"))
            // Run now leaves the plan in place and records exactly one run window.
            assertEquals(1, TriggerRuntime.snapshot(app).windows.size)

            tapPlan("water the plants", "Edit time")
            rule.onNodeWithTag("plan-editor-content").performTextClearance()
            rule.onNodeWithTag("plan-editor-content").performTextInput("water the roses")
            rule.onNodeWithTag("plan-editor-save").performClick()
            rule.onNodeWithText("water the roses").assertExists()
            // The same id after the edit shows that the existing plan was changed rather than a
            // second one added.
            assertEquals(plan.id, TriggerRuntime.list(app).single().id)
            assertEquals("water the roses", TriggerRuntime.list(app).single().goal)

            rule.onNode(isToggleable()).performClick()
            rule.waitForIdle()
            assertFalse(TriggerRuntime.list(app).single().enabled)
            assertEquals(null, alarms.nextScheduledAlarm)
            // Once switched off, the plan is listed under Stopped (1). That list is opened so the
            // plan's row can be tapped.
            rule.onNodeWithText("Stopped (1)").performClick()

            tapPlan("water the roses", "Delete")
            // The first Delete opens a confirmation. The last node with that text is the
            // confirming button.
            rule.onAllNodesWithText("Delete").onLast().performClick()
            rule.waitForIdle()
            assertTrue(TriggerRuntime.list(app).isEmpty())
            assertNotNull(rule.onAllNodesWithText("No plans yet").fetchSemanticsNodes().firstOrNull())
        }
    }
}
