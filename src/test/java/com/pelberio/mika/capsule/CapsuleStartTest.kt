package com.pelberio.mika.capsule

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.a11y.MikaAccessibilityService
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

/** The capsule floats over other apps once accessibility runs, opens its card and starts a task by text. */
@RunWith(RobolectricTestRunner::class)
class CapsuleStartTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val controller = Robolectric.buildService(MikaAccessibilityService::class.java).create()

    @After
    fun unbind() {
        controller.destroy()
    }

    private fun waitUntil(what: String, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.yield()
        }
    }

    @Test
    fun pillOpensTheCardAndStartsATaskByText() {
        val capsule = app.capsule
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Always)
        shadowOf(Looper.getMainLooper()).idle()
        // Without the accessibility service nothing can float.
        assertFalse(capsule.showing.value)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
            it.isAccessible = true
            it.invoke(controller.get())
        }
        waitUntil("the pill") { capsule.showing.value }

        capsule.tapCapsule()
        waitUntil("the card") { capsule.expanded }
        capsule.openInput()
        capsule.inputUi = capsule.inputUi.copy(draft = "Buy oat milk")
        capsule.send()
        assertEquals("", capsule.inputUi.draft)

        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TaskService::class.java.name }
        assertTrue(started.extras!!.keySet().any { started.extras!!.get(it) == "Buy oat milk" })

        // Off hides it again.
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Off)
        waitUntil("hidden") { !capsule.showing.value }
        assertEquals(false, capsule.showing.value)
    }
}
