/*
 * Checks the floating capsule from two sides. The first test turns capsule mode on and expects
 * nothing to show until the accessibility service connects. Once it does, it taps the pill open,
 * sends a draft, and reads the queued TaskService start to find the text. The second test drives a
 * bare OverlayFrame with a stand-alone hold callback. It checks the order in which a long press
 * reaches the content view and the hold.
 */
package com.pelberio.mika.capsule

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.a11y.OverlayFrame
import com.pelberio.mika.cap.phone.a11y.OverlayHold
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.TaskService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The capsule floats over other apps once accessibility runs, opens its card and starts a task by text. */
@RunWith(RobolectricTestRunner::class)
class CapsuleStartTest {
    /**
     * The test application is a MikaApp, so its capsule, feature flags and started-service queue
     * are reachable from here.
     */
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    /**
     * JUnit makes a new instance for each test, so every test builds and creates its own service
     * and destroys it in unbind. create() runs only onCreate, so the connected state is simulated
     * later in the test.
     */
    private val controller = Robolectric.buildService(MikaAccessibilityService::class.java).create()

    @After
    fun unbind() {
        controller.destroy()
    }

    /**
     * Unlike the chat rig's waitFor, this loop idles the main looper without delivering service
     * starts. TaskService intents therefore stay queued for the first test to inspect. It fails
     * with the given label after 20 seconds.
     */
    private fun waitUntil(what: String, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // Gives other threads a turn between polls instead of sleeping.
            Thread.yield()
        }
    }

    @Test
    fun pillOpensTheCardAndStartsATaskByText() {
        val capsule = app.capsule
        // Mode Always alone is not enough to show the pill, which the assertion below depends on.
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Always)
        shadowOf(Looper.getMainLooper()).idle()
        // Without the accessibility service nothing can float.
        assertFalse(capsule.showing.value)
        // onServiceConnected is protected on AccessibilityService, so it is reached by reflection.
        // Method.invoke dispatches virtually, so MikaAccessibilityService's own override runs.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
            it.isAccessible = true
            it.invoke(controller.get())
        }
        waitUntil("the pill") { capsule.showing.value }

        // Expansion is observed by polling, because the card can open after the tap returns.
        capsule.tapCapsule()
        waitUntil("the card") { capsule.expanded }
        capsule.openInput()
        // inputUi is replaced with a copy rather than changed in place, so only the draft differs
        // from the current state.
        capsule.inputUi = capsule.inputUi.copy(draft = "Buy oat milk")
        capsule.send()
        // The draft is asserted right after send, without waiting, so clearing it must happen
        // synchronously.
        assertEquals("", capsule.inputUi.draft)

        // Pulls started services off the shadow's queue until a TaskService intent turns up. Other
        // services are consumed on the way. If the queue ends without one, first() throws and the
        // test fails.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TaskService::class.java.name }
        // Every extra is searched for the exact text, so the test does not depend on the extra's
        // key name.
        assertTrue(started.extras!!.keySet().any { started.extras!!.get(it) == "Buy oat milk" })

        // Off hides it again.
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Off)
        waitUntil("hidden") { !capsule.showing.value }
        assertEquals(false, capsule.showing.value)
    }

    /** A press held into hold-to-talk is taken from the pill's content: it sees a cancel, not its own long click. */
    @Test
    fun aHeldPressIsTakenFromTheContent() {
        // A real activity gives the frame a window, so it is attached and laid out before touches
        // arrive.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val seen = mutableListOf<String>()
        val content = View(activity).apply {
            // Returning false leaves each event to the view's own handling, which is where a long
            // click would be detected.
            setOnTouchListener { _, e -> seen += MotionEvent.actionToString(e.actionMasked); false }
            setOnLongClickListener { seen += "long click"; true }
        }
        val frame = OverlayFrame(activity).apply {
            addView(content, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // The callback only records start and end. Moves and cancels are ignored, so any other
            // entry in the list has to come from the content view.
            setHold(object : OverlayHold {
                override fun start(rawX: Float, rawY: Float) { seen += "hold" }
                override fun move(rawX: Float, rawY: Float) = Unit
                override fun end(rawX: Float, rawY: Float) { seen += "hold end" }
                override fun cancel() = Unit
            }, 400L)
        }
        // A 100 by 100 frame puts the touch point (10, 10) inside both the frame and the full-size
        // content.
        activity.setContentView(frame, LayoutParams(100, 100))
        shadowOf(Looper.getMainLooper()).idle()
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Advancing the clock 600 ms runs every main-looper task due by then. That is past the 400
        // passed to setHold, so the hold is expected to begin during this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // The content sees its DOWN, then a CANCEL before "hold" is recorded, and never the UP or
        // its long click. The frame therefore takes the gesture over before starting the hold, and
        // the UP ends the hold.
        assertEquals(listOf("ACTION_DOWN", "ACTION_CANCEL", "hold", "hold end"), seen)
    }
}
