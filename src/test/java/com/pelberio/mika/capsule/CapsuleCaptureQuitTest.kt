/*
 * Drives the floating capsule through a Robolectric-built accessibility service that shows one
 * fake shop window. openCard connects the service, publishes the window, sets the capsule mode to
 * Always and taps the pill open. One test captures the screen twice, first failing and then with a
 * secure-window error, sends a draft, and reads the started TaskService goal back into the saved
 * screen. The other confirms quit and checks that no task start gets through afterwards. Both rely
 * on waitUntil advancing the main looper, and the @After step resumes Mika and destroys the
 * service after each test.
 */
package com.pelberio.mika.capsule

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import java.time.Duration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.quit.MikaQuit
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo

/** From the capsule card: the screen is captured into a chat message, and Quit stops Mika. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class CapsuleCaptureQuitTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    /**
     * Built and created once per test instance; unbind destroys it after the test.
     */
    private val controller = Robolectric.buildService(MikaAccessibilityService::class.java).create()

    @After
    fun unbind() {
        // Runs after every test, so a quit left by quitCardStopsMika is resumed before the next
        // test's app use.
        MikaQuit.resume(app)
        controller.destroy()
    }

    /** Idles the main looper, letting [frameMs] of its clock pass each round (frames, the card's waits). */
    private fun waitUntil(what: String, frameMs: Long = 0, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // A frameMs of 0 runs only tasks already due; 16 advances the clock a frame each
            // round, so delayed card work fires. The 20 s wall-clock deadline bounds the loop, and
            // yield lets other threads progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs))
            if (ok()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.yield()
        }
    }

    /** Android connects the service with a shop app on screen; the capsule shows and its card opens. */
    private fun openCard(): CapsuleController {
        // onServiceConnected is protected on AccessibilityService, so reflection calls it as
        // Android would after binding.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
            it.isAccessible = true
            it.invoke(controller.get())
        }
        // A visible FrameLayout with one visible TextView, both in com.example.shop, is the whole
        // screen the capsule can read.
        val root = AccessibilityNodeInfo().apply {
            packageName = "com.example.shop"; className = "android.widget.FrameLayout"; isVisibleToUser = true
        }
        Shadow.extract<ShadowAccessibilityNodeInfo>(root).addChild(AccessibilityNodeInfo().apply {
            packageName = "com.example.shop"; className = "android.widget.TextView"; text = "Basket total 12.50"; isVisibleToUser = true
        })
        // The window is an application window with id 7 on layer 1, set as the only window on
        // display 0.
        val window = AccessibilityWindowInfo.obtain().also {
            Shadow.extract<ShadowAccessibilityWindowInfo>(it).apply {
                setRoot(root); setType(AccessibilityWindowInfo.TYPE_APPLICATION); setId(7); setLayer(1)
            }
        }
        Shadow.extract<ShadowAccessibilityService>(controller.get()).setWindowsOnDisplay(0, listOf(window))
        val capsule = app.capsule
        // Always mode makes the pill show; tapping it then expands the card.
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Always)
        waitUntil("the pill") { capsule.showing.value }
        capsule.tapCapsule()
        waitUntil("the card") { capsule.expanded }
        return capsule
    }

    @Test
    fun capturesTheScreenIntoAMessage() {
        val capsule = openCard()
        // The user has let the shop's screen be shared.
        app.appAccess.setShareable("com.example.shop", true)
        capsule.openInput()
        // A shot whose buffer cannot be read gives no screenshot, and the capture ends.
        val failed = GlobalScope.async(Dispatchers.Main) { capsule.captureScreen() }
        waitUntil("the failed capture", 16) { failed.isCompleted }
        assertNull(failed.getCompleted())
        // A secure window is captured as a blocked screen: its texts and image stay out.
        Shadow.extract<ShadowAccessibilityService>(controller.get())
            .setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW)
        capsule.openInput()
        // This call returns without waiting; the screen appears on inputUi only after later looper
        // rounds.
        capsule.actions.captureScreen()
        waitUntil("the screenshot on the input", 16) { capsule.inputUi.screen != null }
        // The draft is set on the input state directly, in place of typing.
        capsule.inputUi = capsule.inputUi.copy(draft = "Is this right?")
        capsule.send()

        // The screen is saved to the chat first, then the message naming it starts the task.
        var goal: String? = null
        // Each round drains every started-service intent and keeps an earlier goal if none arrives
        // in that round, so a goal seen once is never lost.
        waitUntil("the task start", 16) {
            goal = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == TaskService::class.java.name }?.getStringExtra("goal") ?: goal
            goal != null
        }
        // The goal carries the typed words and the saved screen's id; that screen must be blocked,
        // name the shop package and have no image.
        val parsed = UserScreenMessage.parse(goal!!)
        assertEquals("Is this right?", parsed.words)
        val saved = app.userScreens.screen(parsed.id!!)!!
        assertTrue(saved.blocked)
        assertEquals("com.example.shop", saved.packageName)
        assertNull(app.userScreens.image(parsed.id!!))
    }

    @Test
    fun quitCardStopsMika() {
        val capsule = openCard()
        // askQuit only raises the confirmation, and cancelQuit leaves the quit flag off.
        capsule.actions.askQuit()
        assertTrue(capsule.quitConfirm)
        capsule.actions.cancelQuit()
        assertFalse(FeatureFlags.get(app).quitRequested())

        capsule.actions.askQuit()
        // Confirming sets the quit flag, and the pill then goes away.
        capsule.actions.quit()
        assertTrue(FeatureFlags.get(app).quitRequested())
        waitUntil("the capsule gone") { !capsule.showing.value }
        // While quitting no task starts.
        TaskService.start(app, "Anything", null)
        // All started intents are drained, and none may be a TaskService start while quitting.
        assertNull(generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == TaskService::class.java.name && it.action == TaskService.ACTION_START })
    }
}
