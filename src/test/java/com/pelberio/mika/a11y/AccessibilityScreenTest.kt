/*
 * Checks that the accessibility service, once connected, publishes itself through
 * ScreenAccessibility.instance, and that the phone tools built over it can read and tap a screen
 * faked with Robolectric shadows. Each test creates the service, then calls its protected
 * onServiceConnected by reflection, as Android would. It then puts one app window on display 0.
 * The first test wires an AndroidScreen by hand into toolDispatcher and runs phone_observe before
 * phone_tap, because the refs that phone_tap takes come from the snapshot that phone_observe
 * makes. The second test goes through a chat Rig and a helper shell stub, and checks that the wake
 * lock follows the keep-screen-on flag.
 */
package com.pelberio.mika.a11y

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.Rig
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.core.assembly.toolDispatcher
import com.pelberio.mika.shell.IMikaShell
import java.lang.reflect.Proxy
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import org.robolectric.shadows.ShadowPowerManager
import stubs.helper.HelperShellStub

/** Android binds MikaAccessibilityService; the phone tools read and tap the screen through it. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityScreenTest {
    /**
     * The application context, typed as the app class so the tests can reach appAccess, the phone
     * hub and the feature flags.
     */
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val controller = Robolectric.buildService(MikaAccessibilityService::class.java).create()

    @After
    fun unbind() {
        // Tears down the service built for this test.
        controller.destroy()
    }

    /**
     * Every node is in one package, visible and enabled. Text may be null for a container node.
     * phone_observe's output is later checked for this package name and for the node texts.
     */
    private fun node(text: String?, clickable: Boolean = false) = AccessibilityNodeInfo().apply {
        packageName = "com.example.shop"
        className = "android.widget.TextView"
        this.text = text
        isClickable = clickable
        isVisibleToUser = true
        isEnabled = true
    }

    /** What Android does once the user has enabled the service. */
    private fun connectService() = AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").let {
        // onServiceConnected is protected on AccessibilityService, so it is opened by reflection
        // before the test calls it on the live service object.
        it.isAccessible = true
        it.invoke(controller.get())
    }

    /** One app window on the main display showing [root]. */
    private fun show(root: AccessibilityNodeInfo) {
        // The window is built through its shadow's setters. TYPE_APPLICATION marks it as an
        // ordinary app window.
        val window = AccessibilityWindowInfo.obtain().also {
            Shadow.extract<ShadowAccessibilityWindowInfo>(it).apply {
                setRoot(root); setType(AccessibilityWindowInfo.TYPE_APPLICATION); setId(7); setLayer(1)
            }
        }
        // Replaces the window list of display 0 with this one window, so each call to show leaves
        // only [root] on screen.
        Shadow.extract<ShadowAccessibilityService>(controller.get()).setWindowsOnDisplay(0, listOf(window))
    }

    @Test
    fun serviceConnectsAndThePhoneToolsReadAndTapTheScreen() = runBlocking {
        // Before the connect call, nothing is published.
        assertNull(ScreenAccessibility.instance.value)
        connectService()
        val a11y = ScreenAccessibility.instance.value
        assertNotNull(a11y)

        // The root is a FrameLayout with no text. Its two children are added in order: title
        // first, then buy.
        val root = node(null).apply { className = "android.widget.FrameLayout" }
        val title = node("Basket")
        val buy = node("Buy now", clickable = true)
        val rootShadow = Shadow.extract<ShadowAccessibilityNodeInfo>(root)
        rootShadow.addChild(title)
        rootShadow.addChild(buy)
        val actions = mutableListOf<Int>()
        Shadow.extract<ShadowAccessibilityNodeInfo>(buy).setOnPerformActionListener { action, _ ->
            actions += action
            true
        }
        show(root)

        // The helper shell is a device part this build cannot reach: any call on it fails.
        val noHelper = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMikaShell::class.java)) { _, m, _ ->
            error("no helper for ${m.name}")
        } as IMikaShell
        // Every hook gets a fixed answer: claims succeed, nothing is handed over, typing pace is
        // zero and no app open is confirmed. The agent display throws if it is touched. The result
        // therefore depends only on the accessibility tree.
        val screen = AndroidScreen(
            a11y!!, noHelper, LazyDisplay<AgentDisplay>(1080, 2400) { error("no agent display") },
            clipHeld = {}, clipLock = ReentrantLock(), checkOtherTasks = false,
            claim = { true }, claimInUser = { _, _ -> true }, saveClip = { _, _ -> }, handedOver = { false },
            contextMenu = null, typingPace = { 0L..0L }, muteApp = {}, restoreApp = {},
            appAccess = app.appAccess, packageFree = { _, _ -> true }, confirmAppOpen = { _, _, _, _ -> false },
        )
        // Builds the tool set around this screen; tools are looked up by name below.
        val tools = toolDispatcher(screen = screen)

        val seen = tools.execute(tools.tool("phone_observe")!!, JsonObject(emptyMap()), 1)
        val text = seen.content.toString()
        assertTrue(text, text.contains("com.example.shop"))
        assertTrue(text, text.contains("Basket") && text.contains("Buy now"))

        val tapped = tools.execute(tools.tool("phone_tap")!!, JsonObject(mapOf("ref" to JsonPrimitive("@e2"))), 2)
        assertTrue(tapped.content.toString(), !tapped.content.toString().contains("not_found"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), actions)

        // A ref the snapshot never had is refused; unbinding withdraws the service.
        val gone = tools.execute(tools.tool("phone_tap")!!, JsonObject(mapOf("ref" to JsonPrimitive("@e9"))), 3)
        // @e9 was never in the snapshot, so the tap returns element_not_found and performs
        // nothing.
        assertTrue(gone.content.toString(), gone.content.toString().contains("element_not_found"))
        // Unbinding, even with a null intent, withdraws the published instance.
        controller.get().onUnbind(null)
        assertNull(ScreenAccessibility.instance.value)
    }

    /** A run that works the phone keeps the screen on only while the during-work setting says so. */
    @Test
    fun aPhoneRunKeepsTheScreenOnOnlyWhenTheSettingSaysSo() = Rig().use { rig ->
        HelperShellStub(app).use { helper ->
            assertTrue(helper.attachTo(app.phone.hub))
            // The service is connected after the helper shell is attached to the phone hub.
            connectService()
            show(node("Basket"))
            // The flags object lives for the whole process, so any change made here must be undone
            // in the finally block.
            val flags = FeatureFlags.get(app)
            flags.setKeepScreenOn(false)
            try {
                rig.send("Look. phone_observe {}")
                val done = rig.status<ExchangeStatus.Done>()
                assertTrue(done.answer, "Basket" in done.answer)
                // With the setting off, the run took no wake lock at all.
                assertNull(ShadowPowerManager.getLatestWakeLock())
            } finally {
                // Runs even if an assertion above fails, so the second run and later tests see the
                // setting on.
                flags.setKeepScreenOn(true) // the flags live for the whole process
            }
            rig.send("Look again. phone_observe {}")
            rig.status<ExchangeStatus.Done>()
            // With the setting back on, the same kind of run does take a wake lock.
            assertNotNull(ShadowPowerManager.getLatestWakeLock())
        }
    }
}
