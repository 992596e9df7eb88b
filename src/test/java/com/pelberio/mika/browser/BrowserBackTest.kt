/*
 * Tests back navigation in the user browser, together with tabs that the agent opens through
 * selfUi.openUrl. The steps run in one order, each building on the browser state left by the one
 * before. Back takes the user from the start page to the tab, then back within the page's history,
 * then closes the tab. A background tab opened by the agent survives that close, and a file
 * address is refused.
 */
package com.pelberio.mika.browser

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class BrowserBackTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** Back returns from the start page to the tab, goes back in the page, then closes it; the agent's background tab stays and a refused address opens nothing. */
    @Test
    fun backRulesAndTheAgentsOpens() {
        rig.pairedBefore()
        val activity = rig.openPage(rule, "https://example.org/a")
        val browser = UserBrowser.of(rig.app)
        val web = activity.webView()
        // Fills the WebView's history so that it has an entry to go back to.
        shadowOf(web).pushEntryToHistory("https://example.org/a")

        rig.tap("Start page")
        rig.waitForText("Search or type an address")
        rig.back(activity)
        // Back on the start page returns to the open tab rather than closing anything.
        rig.waitFor(what = "the tab again") { browser.page.value?.url == "https://example.org/a" }

        rule.onNode(hasTestTag("browser-address")).performTextReplacement("https://example.org/b")
        rule.onNode(hasTestTag("browser-address")).performImeAction()
        shadowOf(web).pushEntryToHistory("https://example.org/b")
        // The page has history, so back calls goBack once and keeps the one tab.
        rig.back(activity)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(1, browser.tabs.value.size)

        rig.app.selfUi.openUrl("https://example.org/c", newTab = true, show = false)
        rig.waitFor(what = "background tab") { browser.tabs.value.size == 2 }
        assertEquals(listOf(true, false), browser.tabs.value.map { it.active })

        rig.back(activity)
        // With no history left to go back through, back closes the user's tab; only the background
        // tab remains, and no page is shown.
        rig.waitFor(what = "tab closed") { browser.tabs.value.map { it.url } == listOf("https://example.org/c") && browser.page.value == null }
        // A file address opens nothing: a toast appears, and the tabs and the page stay unchanged.
        rig.app.selfUi.openUrl("file:///sdcard/secret.txt")
        rig.waitFor(what = "refusal") { ShadowToast.getTextOfLatestToast() == "Couldn't open the page" }
        assertEquals(listOf("https://example.org/c"), browser.tabs.value.map { it.url })
        assertEquals(null, browser.page.value)
        rig.back(activity)
        // Back now shows the remaining background tab.
        rig.waitFor(what = "background tab shown") { browser.page.value?.url == "https://example.org/c" }
    }

}
