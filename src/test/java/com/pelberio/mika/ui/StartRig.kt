package com.pelberio.mika.ui

import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.remote.RelayPairing
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.keystore.AndroidKeyStoreStub

/** Starts the app's activity as Android would, runs the services it starts and taps its screens. */
class StartRig(private val rule: ComposeTestRule) {
    val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val services = HashMap<String, ServiceController<out Service>>()

    init { AndroidKeyStoreStub.install() }

    /** MainActivity through onCreate, onStart and onResume for [intent]. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

    /** A phone that paired with a hub in an earlier run and has seen the phone guide. */
    fun pairedBefore(gateway: String = "http://127.0.0.1:9/", token: String = "ts_old") {
        app.mcp.relaySettings.save(RelayPairing(gateway, token))
        app.phone.setupPrompt.markGuideSeen()
    }

    /** Runs the main looper and the services the app started until [done], within [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, what: String = "", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what on\n" + rule.onAllNodes(isRoot()).printToString(30) }
            Thread.sleep(20)
        }
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(timeoutMs, "\"$text\"") { shows(text) }

    /** Taps the tappable node showing [text] once it is there, scrolled into view first. */
    fun tap(text: String) {
        val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        waitFor(what = "\"$text\" to tap") { rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(target)[0]
            .apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    fun back(activity: ActivityController<MainActivity>) {
        activity.get().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        rule.waitForIdle()
    }
}
