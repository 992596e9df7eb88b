/*
 * Drives a whole teach session against a real MikaAccessibilityService built by Robolectric. Each
 * accessibility event is fed straight into `onAccessibilityEvent`, and the recorded steps are then
 * read back from `app.teach.ui`. The order of calls matters: start only succeeds after the service
 * reports connected. Recording then passes through pause and resume, `end` moves the session to
 * review, where steps are removed and annotated, and `generate` drafts a skill on the phone. The
 * test checks that the draft keeps the annotation and that tasks are unblocked at the end.
 */
package com.pelberio.mika.teach

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.core.teach.TeachPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A demonstration is recorded from the accessibility events Android sends MikaAccessibilityService. */
@RunWith(RobolectricTestRunner::class)
class TeachRecordTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    /**
     * One service instance per test; `unbind` destroys it so it does not carry over into the next
     * test.
     */
    private val controller = Robolectric.buildService(MikaAccessibilityService::class.java).create()
    private val service get() = controller.get()

    @After
    fun unbind() {
        controller.destroy()
    }

    /**
     * Builds a single-text Button event stamped with the current time; the default package stands
     * for an outside app.
     */
    private fun send(type: Int, text: String, pkg: String = "com.example.cafe") =
        service.onAccessibilityEvent(AccessibilityEvent(type).apply {
            packageName = pkg
            className = "android.widget.Button"
            this.text.add(text)
            eventTime = System.currentTimeMillis()
        })

    /**
     * Is null while no session exists.
     */
    private fun phase() = app.teach.ui.value.session?.phase

    @Test
    fun recordsPausesEndsReviewsAndDraftsLocally() {
        val teach = app.teach
        // Without the accessibility service there is nothing to learn from.
        assertEquals(TeachNotice.NoAccessibility, teach.start("Order my usual coffee"))
        // `onServiceConnected` is protected, so reflection calls it to make the service count as
        // connected, as Android would after binding.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
            it.isAccessible = true
            it.invoke(service)
        }
        assertEquals(TeachNotice.NeedGoal, teach.start("  "))
        assertNull(teach.start("Order my usual coffee"))
        // The phase change is posted to the main looper, so the looper is idled before the phase
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TeachPhase.Recording, phase())
        assertTrue(teach.blocksTasks())

        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "Menu")
        send(AccessibilityEvent.TYPE_VIEW_CLICKED, "Latte")
        // An event from Mika's own package must not become a step.
        send(AccessibilityEvent.TYPE_VIEW_CLICKED, "Own app", pkg = app.packageName)
        teach.pause()
        assertEquals(TeachPhase.Paused, phase())
        send(AccessibilityEvent.TYPE_VIEW_CLICKED, "Ignored while paused")
        assertNull(teach.resume())
        send(AccessibilityEvent.TYPE_VIEW_CLICKED, "Pay")
        // A window change records its window, and a click records its target. That is why the
        // three kept events map to Menu, Latte and Pay, leaving out the own-app click and the
        // paused one.
        assertEquals(listOf("Menu", "Latte", "Pay"),
            app.teach.ui.value.session!!.steps.map { it.target ?: it.window })

        teach.end()
        assertEquals(TeachPhase.Reviewing, phase())
        // Leaves two of the three steps. The note added next has to survive into the draft.
        teach.remove(1)
        assertNull(teach.annotate(2, null, "always the large one"))
        assertEquals(2, app.teach.ui.value.session!!.steps.size)

        // No model is configured: the draft is assembled on the phone.
        teach.generate()
        // Drafting runs off the main thread, so the loop idles the looper and yields until the
        // phase leaves Drafting, failing after 20 s.
        val deadline = System.currentTimeMillis() + 20_000
        while (phase() == TeachPhase.Drafting) {
            assertTrue("still ${phase()}", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.yield()
        }
        // The notice is the failure message, so a draft that fails shows the reason.
        assertEquals(app.teach.ui.value.notice.toString(), TeachPhase.Saved, phase())
        val draftId = teach.reviewRequest().draftId
        assertNotNull(draftId)
        val draft = app.memory.skills().drafts()[draftId]!!
        assertTrue(draft.toString(), draft.toString().contains("always the large one"))
        assertTrue(!teach.blocksTasks())
    }
}
