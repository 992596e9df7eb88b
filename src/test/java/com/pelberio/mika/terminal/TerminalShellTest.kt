package com.pelberio.mika.terminal

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.ui.terminal.TerminalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The terminal screen opens a sandbox shell for a conversation and hands its output to the page. */
@RunWith(RobolectricTestRunner::class)
class TerminalShellTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    private fun <T> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.yield()
        }
    }

    private fun webViewIn(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webViewIn(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun opensAShellAndShowsItsOutput() {
        app.sandboxState.networkAllowed = true
        val id = app.conversations.newConversation()
        val activity = Robolectric.buildActivity(TerminalActivity::class.java,
            Intent(app, TerminalActivity::class.java)
                .putExtra(TerminalActivity.EXTRA_CONVERSATION, id)
                .putExtra(TerminalActivity.EXTRA_TITLE, "Notes")).setup().get()
        val session = waitFor("the session") { app.terminals.session(id) }
        assertEquals(TerminalSession.Phase.Running, session.phase.value)
        val web = waitFor("the terminal page") { webViewIn(activity.window.decorView) }
        val shadow = Shadow.extract<ShadowWebView>(web)
        // The page calls ready once drawn, then sends what the user types.
        val bridge: Any = shadow.getJavascriptInterface("Bridge")
        assertNotNull(bridge)
        bridge.javaClass.getMethod("ready").invoke(bridge)
        bridge.javaClass.getMethod("input", String::class.java).invoke(bridge, "echo MARK_\$((6*7)) > seen.txt; cat seen.txt\n")
        waitFor("the command's output") {
            session.output.replayCache.joinToString("") { it.decodeToString() }.takeIf { "MARK_42" in it }
        }
        val page = waitFor("output on the page") { shadow.lastEvaluatedJavascript?.takeIf { it.startsWith("mikaWrite('") } }
        Base64.decode(page.removePrefix("mikaWrite('").removeSuffix("')"), Base64.DEFAULT)
        assertTrue(java.io.File(com.pelberio.mika.cap.sandbox.SandboxDirs(app).workspace(id), "seen.txt").isFile)

        // exit ends the shell; the hub closes a session on request.
        bridge.javaClass.getMethod("input", String::class.java).invoke(bridge, "exit 3\n")
        waitFor("the exit") { session.exitCode.value?.takeIf { session.phase.value == TerminalSession.Phase.Exited } }
        assertEquals(3, session.exitCode.value)
        assertEquals(TerminalSession.Phase.Exited, session.phase.value)
        app.terminals.close(id)
        assertEquals(null, app.terminals.session(id))

        // Without a conversation the screen closes at once.
        assertTrue(Robolectric.buildActivity(TerminalActivity::class.java).create().get().isFinishing)
    }
}
