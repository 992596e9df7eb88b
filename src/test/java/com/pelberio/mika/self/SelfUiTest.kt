/*
 * Drives the app's self-UI requests from a launched MainActivity. Opening a URL must show the
 * browser page, opening the Plans screen must show that page, and back from Plans must return to
 * the browser. After each open, the pending request is expected to be back to null once the page
 * shows.
 */
package com.pelberio.mika.self

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.self.SelfScreen
import com.pelberio.mika.ui.MainActivity
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

/** The agent opens the app's own pages: a web address in the browser, then a page, and back returns. */
@RunWith(RobolectricTestRunner::class)
class SelfUiTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun openUrlThenAPageAndGoBack() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle() // the first start has shown its welcome page before the agent opens a page
            app.selfUi.openUrl("about:blank")
            // The first wait is for the browser to be on screen, the second for it to have loaded
            // the address.
            rule.waitUntil(10_000) { rule.onAllNodesWithTag("browser-page").fetchSemanticsNodes().isNotEmpty() }
            rule.waitUntil(10_000) { UserBrowser.of(app).page.value?.url == "about:blank" }
            assertNull(app.selfUi.request.value)

            app.selfUi.openScreen(SelfScreen.Plans)
            rule.waitUntil(10_000) { rule.onAllNodesWithText("No plans yet").fetchSemanticsNodes().isNotEmpty() }
            assertNull(app.selfUi.request.value)
            // Back goes through the activity's dispatcher, as a system back press does, and must
            // land on the browser that was opened before Plans.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitUntil(10_000) { rule.onAllNodesWithTag("browser-page").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
