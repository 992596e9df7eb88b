/*
 * Tests a visited page's data in the user browser. Desktop mode sets the desktop user agent,
 * reloads the page, and stays on for a new address. A history row reopens its page. Clearing
 * browsing data empties the recent list and the WebView's history and cache, while the saved sites
 * stay. A download started through the WebView's listener reaches the system DownloadManager and
 * is listed in the sheet. Robolectric's WebView loads nothing, so the test reports each page load
 * itself.
 */
package com.pelberio.mika.browser

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class BrowserDataTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** A visited page: desktop mode stays on across a new address, the download and the visit are listed, and clearing data clears what was chosen. */
    @Test
    fun desktopModeDownloadsHistoryAndClearData() {
        rig.pairedBefore()
        rig.app.webSites.add("shop.example.net")
        val activity = rig.openPage(rule, "https://example.org/news")
        val browser = UserBrowser.of(rig.app)
        val web = activity.webView()
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.org/news")

        rig.tap("More"); rig.tap("Desktop site")
        rig.waitFor(what = "desktop") { browser.page.value?.desktop == true }
        assertEquals(WebTab.DESKTOP_UA, web.settings.userAgentString)
        // Turning desktop mode on changes the user agent and reloads the page exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        rule.onNode(hasTestTag("browser-address")).performTextReplacement("https://example.org/sport")
        rule.onNode(hasTestTag("browser-address")).performImeAction()
        rig.waitFor(what = "second address") { browser.page.value?.url == "https://example.org/sport" }
        // Desktop mode belongs to the tab, so it stays on after a new address is loaded.
        assertTrue(browser.page.value!!.desktop)
        rig.tap("More")
        // The third toggle in the More menu is expected to be desktop mode, and to show as on.
        rule.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag("browser-more")))[2].assertIsOn()
        rig.tap("History")
        rig.waitFor(what = "history row") { rig.shows("example.org/news", substring = true) }
        // Clicks the first clickable row that contains the address.
        rule.onAllNodes(hasText("example.org/news", substring = true) and hasClickAction())[0].performClick()
        rig.waitFor(what = "page from history") { browser.page.value?.url == "https://example.org/news" }
        rig.tap("More"); rig.tap("Clear browsing data")
        // Clicks the second toggle in the clear-data sheet before confirming. The results checked
        // below follow from the choices left after that click.
        rule.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag("browser-clear-data")))[1].performClick()
        rig.tap("Clear")
        rig.waitFor(what = "cleared") { ShadowToast.getTextOfLatestToast() == "Browsing data cleared" }
        assertEquals(emptyList<RecentPage>(), browser.recent.entries.value)
        // Clearing also clears the WebView's own history and cache.
        assertTrue(shadowOf(web).wasClearHistoryCalled() && shadowOf(web).wasClearCacheCalled())
        assertEquals(listOf("shop.example.net"), browser.sites.entries.value.map { it.host })
        // The page starts a download as the engine would: the file goes to the system's download manager and the sheet lists it.
        shadowOf(web).downloadListener.onDownloadStart("https://example.org/files/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10)
        rig.tap("More"); rig.tap("Downloads")
        rig.waitFor(what = "download row") { rig.shows("report.pdf") }
        // The download was handed to the system DownloadManager as exactly one request.
        assertEquals(1, shadowOf(rig.app.getSystemService(DownloadManager::class.java)).requestCount)
        rig.tap("report.pdf")
        // Tapping the row opens the system's downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity.get()).nextStartedActivity?.action)
    }

}
