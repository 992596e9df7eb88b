package com.pelberio.mika.browser

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class BrowserPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** From the drawer: the start page, an address opened, favourited and bookmarked, then listed on the start page and in history. */
    @Test
    fun openFavouriteBookmarkAndFindItAgain() {
        rig.pairedBefore()
        val activity = rig.start(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
        rig.waitForText("打开侧栏")
        rig.tap("打开侧栏")
        rig.tap("Browser")
        rig.waitForText("Search or type an address")
        rule.onNode(hasTestTag("browser-start-input")).performTextInput("https://example.org/news")
        rule.onNode(hasTestTag("browser-start-input")).performImeAction()
        rig.waitFor(what = "the page") { rule.onAllNodes(hasTestTag("browser-toolbar")).fetchSemanticsNodes().isNotEmpty() }
        val browser = UserBrowser.of(rig.app)
        assertEquals("https://example.org/news", browser.page.value?.url)
        // Robolectric's WebView loads nothing: report the load finished as the engine would.
        val web = webViewIn(activity.get().window.decorView)!!
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.org/news")
        rig.tap("More"); rig.tap("Favorite")
        rig.waitFor(what = "favourite") { browser.favorites.edits.value.toString().contains("example.org") }
        rig.tap("More"); rig.tap("Bookmark")
        rig.waitFor(what = "bookmark") { browser.bookmarks.entries.value.any { it.url == "https://example.org/news" } }
        // Find in page opens the find bar.
        rig.tap("More"); rig.tap("Find in page")
        rig.waitFor(what = "find bar") { browser.find.value.active }
        rig.back(activity)
        // Closing the page returns to the start page, which lists the bookmark; history has the visit.
        rig.back(activity)
        rig.waitForText("Search or type an address")
        assertTrue(rig.shows("Bookmarks"))
        rig.tap("History")
        rig.waitFor(what = "history row") { rig.shows("example.org/news", substring = true) && !rig.shows("No recent pages") }
    }

    private fun webViewIn(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }
}
