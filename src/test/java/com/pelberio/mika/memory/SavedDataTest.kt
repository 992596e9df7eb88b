/*
 * Drives the "Memory and data" settings through StartRig after seeding its sources directly. The
 * seeded sources are web site entries and a cookie, route files under filesDir/routes, and memory
 * and task memory entries. openMemoryPage marks the app as paired before, starts it and taps into
 * the page. The first test deletes one site login, clears the rest, then clears the routes. The
 * second checks that the memory clear asks twice, that Cancel keeps everything, and that the final
 * confirm empties both the memory store and the task memories.
 */
package com.pelberio.mika.memory

import android.webkit.CookieManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.TaskMemory
import com.pelberio.mika.ui.StartRig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

/** Memory and data: site logins and saved routes cleared on their pages; the memory clear asks twice. */
@RunWith(RobolectricTestRunner::class)
class SavedDataTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }
    /**
     * A getter, so each wait reads the registry's current hosts.
     */
    private val sites get() = WebSites.registry(rig.app).entries.value.map { it.host }

    private fun openMemoryPage(): org.robolectric.android.controller.ActivityController<com.pelberio.mika.ui.MainActivity> {
        rig.pairedBefore()
        val activity = rig.start()
        rig.tap("Settings")
        rig.tap("Memory and data")
        return activity
    }

    @Test
    fun siteLoginsAndRoutesClearedOnTheirPages() {
        listOf("example.com", "shop.test").forEach { WebSites.registry(rig.app).add(it) }
        // With this cookie set, the test can check that deleting example.com also removes its
        // login cookie.
        CookieManager.getInstance().setCookie("https://example.com", "sid=42")
        val routes = File(rig.app.filesDir, "routes").apply { mkdirs() }
        // Two route files make the page show "2 routes".
        listOf("a", "b").forEach { File(routes, "$it.json").writeText("{}") }
        val activity = openMemoryPage()

        rig.waitForText("2 routes")
        rig.tap("Saved data")
        rig.waitForText("shop.test")
        // The first Delete row is example.com, which the wait below confirms by leaving only
        // shop.test.
        rule.onAllNodesWithText("Delete")[0].performClick()
        rig.waitFor(what = "logged out") { sites == listOf("shop.test") && !rig.shows("example.com") }
        assertTrue("sid=42" !in CookieManager.getInstance().getCookie("https://example.com").orEmpty())
        rig.tap("Clear all")
        // Once every site is gone, the page shows the same empty text as the memory page.
        rig.waitFor(what = "all logged out") { sites.isEmpty() && rig.shows("Nothing remembered yet") }
        // Going back returns to the Memory and data page.
        rig.back(activity)

        rig.tap("Saved routes")
        rig.tap("Clear all")
        // This Delete confirms the Clear all.
        rig.tap("Delete")
        rig.waitFor(what = "routes cleared") { rig.shows("0 routes") }
        // The routes store also counts 0 once the page shows "0 routes".
        assertEquals(0, rig.app.memory.routes().count())
    }

    @Test
    fun clearingMemoriesAsksTwiceAndTakesTaskMemoriesToo() {
        val store = rig.app.memory.store()
        store.add(MemoryKind.fact, "The user lives in Lyon", listOf("city"), MemorySource("user_edit", "Lyon", null, 1L))
        rig.app.memory.tasks().add(TaskMemory("t1", "Book a table", 1L, "Booked for 8pm"))
        openMemoryPage()
        rig.waitForText("Book a table")

        rule.onAllNodesWithText("Clear all memories?")[0].performScrollTo().performClick()
        rule.onNodeWithTag("confirm-clear").performClick()
        rig.waitForText("Are you sure?")
        // Cancel at the second question keeps the single memory.
        rig.tap("Cancel")
        assertEquals(1, store.items.value.size)
        rule.onAllNodesWithText("Clear all memories?")[0].performScrollTo().performClick()
        rule.onNodeWithTag("confirm-clear").performClick()
        rig.waitForText("Are you sure?")
        rule.onNodeWithTag("confirm-clear").performClick()
        // The final confirm must empty both the memory store and the task memories.
        rig.waitFor(what = "cleared") { store.items.value.isEmpty() && rig.app.memory.tasks().all().isEmpty() }
        rig.waitFor(what = "page emptied") { rig.shows("Nothing remembered yet") && !rig.shows("Book a table") }
    }
}
