/*
 * Robolectric test of browser tabs that drives the Compose UI through StartRig and checks the
 * UserBrowser state behind it. It opens two pages, each from the start page a new tab shows. It
 * then uses the tab sheet to switch to the first tab and close the second, and finally opens a new
 * tab. Assertions read browser.tabs and browser.page directly, so they check the stored state as
 * well as what is on screen.
 */
package com.pelberio.mika.browser

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class BrowserTabsTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** Two pages in two tabs: the tab sheet lists both, switches to the first, closes the second, and opens a new tab. */
    @Test
    fun openSwitchAndCloseTabs() {
        rig.pairedBefore()
        rig.start(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
        rig.waitForText("打开侧栏"); rig.tap("打开侧栏"); rig.tap("Browser")
        // The tab list and the current page are read from this object rather than from the screen.
        val browser = UserBrowser.of(rig.app)
        openFromStart("https://example.org/a")
        rig.tap("More"); rig.tap("New tab")
        rig.waitForText("Search or type an address")
        openFromStart("https://example.com/b")
        // Tabs keep their opening order, so the first page stays first even after New tab.
        assertEquals(listOf("https://example.org/a", "https://example.com/b"), browser.tabs.value.map { it.url })

        rig.tap("More"); rig.tap("Tabs")
        rig.waitFor(what = "tab rows") { rig.shows("example.org") && rig.shows("example.com") }
        rig.tap("example.org")
        rig.waitFor(what = "first tab shown") { browser.page.value?.url == "https://example.org/a" }
        // Exactly one tab is active, and after the tap it is the first one.
        assertEquals(listOf(true, false), browser.tabs.value.map { it.active })

        rig.tap("More"); rig.tap("Tabs")
        // Picks the node whose click action is labelled Close tab inside the example.com row, so
        // the first tab's close button is not hit.
        rule.onNode(closeLabel and hasAnyAncestor(hasText("example.com"))).performClick()
        rig.waitFor(what = "tab closed") { browser.tabs.value.map { it.url } == listOf("https://example.org/a") && !rig.shows("example.com") }
        rig.tap("New tab")
        rig.waitForText("Search or type an address")
        assertEquals(1, browser.tabs.value.size)
    }

    /**
     * Matches on the label of a node's click action, because the close button is found by that
     * label and not by text or tag.
     */
    private val closeLabel = SemanticsMatcher("closes a tab") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Close tab" }

    /**
     * Waits for the start page's input, types url, submits it with the IME action and returns once
     * a toolbar node exists.
     */
    private fun openFromStart(url: String) {
        rig.waitForText("Search or type an address")
        rule.onNode(hasTestTag("browser-start-input")).performTextInput(url)
        rule.onNode(hasTestTag("browser-start-input")).performImeAction()
        rig.waitFor(what = "the page $url") { rule.onAllNodes(hasTestTag("browser-toolbar")).fetchSemanticsNodes().isNotEmpty() }
    }
}
