/*
 * Walks the teach flow through the UI, starting from the capsule. A goal typed into the expanded
 * capsule starts an activity, and StartRig then launches that activity on the teach form. The test
 * starts recording from the form and feeds two accessibility events to the connected service. It
 * then finishes from the teach screen, checks that the review lists the steps, and generates a
 * draft. Finally it opens the drafts and expects to find the goal in Memory.
 */
package com.pelberio.mika.teach

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.teach.TeachPhase
import com.pelberio.mika.core.teach.teachLine
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.StartRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.pelberio.mika.ui.mainThreadComposeRule

/** Teach starts from the capsule, the teach screen shows the recorded steps, and the draft opens in Memory. */
@RunWith(RobolectricTestRunner::class)
class TeachScreenTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    /**
     * The accessibility service is built directly and connected by reflection in the test, then
     * destroyed after it.
     */
    private val controller = Robolectric.buildService(MikaAccessibilityService::class.java).create()

    @After
    fun unbind() {
        controller.destroy()
    }

    /**
     * Idles the main looper on each poll, so work posted there runs while the rule waits up to 20
     * s.
     */
    private fun waitUntil(ok: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun capsuleTeachRecordsReviewsAndOpensTheDraft() {
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
            it.isAccessible = true
            it.invoke(controller.get())
        }
        // The capsule starts Off, so the test turns it on before waiting for it to show.
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Always)
        val capsule = app.capsule
        waitUntil { capsule.showing.value }
        capsule.tapCapsule()
        waitUntil { capsule.expanded }
        capsule.openInput()
        capsule.actions.draft("Order my usual coffee")
        capsule.actions.teach()
        // `teach()` records the activity it started, and that intent becomes the one StartRig
        // launches.
        val open = shadowOf(app).nextStartedActivity
        StartRig(rule).run {
            // The test marks the phone as paired before starting, so the launch does not stop on
            // the pairing welcome.
            pairedBefore()
            start(open)
            // The goal typed in the capsule is on the teach form.
            rule.onNodeWithTag("teach-goal").assert(hasText("Order my usual coffee"))
            click(app.getString(R.string.teach_continue))
            rule.onNodeWithTag("teach-start").performClick()
            waitUntil { app.teach.ui.value.session?.phase == TeachPhase.Recording }
            for ((type, text) in listOf(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED to "Menu", AccessibilityEvent.TYPE_VIEW_CLICKED to "Latte")) {
                controller.get().onAccessibilityEvent(AccessibilityEvent(type).apply {
                    packageName = "com.example.cafe"; className = "android.widget.Button"
                    this.text.add(text); eventTime = System.currentTimeMillis()
                })
            }
            // The teach screen's Finish (the floating teach chip has one too).
            rule.onNode(hasText(app.getString(R.string.teach_end)) and hasAnySibling(hasText(app.getString(R.string.teach_notification)))).performClick()
            // The review lists each recorded step.
            val steps = app.teach.ui.value.session!!.steps
            assertEquals(2, steps.size)
            // Each step must appear on the review in the exact line `teachLine` builds for it.
            steps.forEach { rule.onNodeWithText(it.teachLine()).assertExists() }

            // The generate button may sit below the visible review, so it is scrolled into view
            // before the click.
            rule.onNodeWithTag("teach-generate").performScrollTo().performClick()
            // Waits for any phase past review and drafting, so the assertion that follows can
            // report a failure phase along with its notice.
            waitUntil { app.teach.ui.value.session?.phase.let { it != TeachPhase.Drafting && it != TeachPhase.Reviewing } }
            assertEquals(app.teach.ui.value.notice.toString(), TeachPhase.Saved, app.teach.ui.value.session?.phase)
            click(app.getString(R.string.teach_open_drafts))
            // Memory opens on the pending drafts, the new one among them.
            rule.waitUntil(20_000) { rule.onAllNodes(hasText(app.getString(R.string.skills_drafts))).fetchSemanticsNodes().isNotEmpty() }
            // The draft's entry only has to contain the goal, not equal it.
            rule.onNodeWithText("Order my usual coffee", substring = true).assertExists()
        }
    }
}
