package com.pelberio.mika.runs

import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

/** Saved routes and logged-in sites are counted on Memory and data, listed on their pages and cleared there. */
@RunWith(RobolectricTestRunner::class)
class RoutesAndSitesTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun routesAndSitesAreCountedAndCleared() {
        rig.pairedBefore()
        val home = rig.start()
        // The agent asks the user to log in to two sites; the user finishes each login in the browser.
        for (host in listOf("example.com", "news.example.org")) {
            rig.app.selfUi.openLogin(host)
            rig.waitForText("Done")
            rig.tap("Done")
            rig.waitFor(what = "login of $host") { rig.app.webSites.entries.value.any { it.host == host } }
        }
        // Back leaves the page, then the browser.
        repeat(2) { rig.back(home) }
        rig.app.routes.save("Turn on wifi", listOf(RunEvent.ToolResult(1, 1, "memory_search", "{}")), knownTools())
        rig.waitForText("Hub")
        rig.tap("Settings")
        rig.tap("Memory and data")
        rig.waitForText("1 route")
        rig.tap("Saved routes")
        rig.tap("Clear all")
        rig.tap("Delete")
        rig.waitForText("0 routes")
        assertEquals(0, rig.app.routes.count())
        rig.back(home)

        rig.waitForText("2")
        rig.tap("Saved data")
        rig.waitForText("news.example.org")
        // A site's row opens it in the browser.
        rig.tap("news.example.org")
        rig.waitFor(what = "site page") { UserBrowser.of(rig.app).page.value?.url == "https://news.example.org" }
        repeat(2) { rig.back(home) }
        rig.tap("Saved data")
        rig.waitForText("example.com")
        rig.tap("Delete")
        rig.waitFor(what = "one site left") { !rig.shows("example.com") }
        assertEquals(listOf("news.example.org"), rig.app.webSites.entries.value.map { it.host })
        rig.tap("Clear all")
        rig.waitForText("Nothing remembered yet")
        assertEquals(emptyList<Any>(), rig.app.webSites.entries.value)
    }

    /** A route keeps a run's successful tool steps with their targets; a run without one saves none; one goal is one route. */
    @Test
    fun routeKeepsSuccessfulStepsOncePerGoal() {
        val routes = rig.app.routes
        val failed = RunEvent.ToolResult(2, 2, "ask_user", "{}", error = "no answer")
        routes.save("Call mom", listOf(failed), knownTools())
        assertEquals(0, routes.count())
        routes.save("Call mom", listOf(RunEvent.Activity(1, 1, "Search", "Contacts"), RunEvent.ToolResult(1, 1, "memory_search", "{}"), failed), knownTools())
        assertEquals(listOf("memory_search" to "Contacts"), routes.find("call mom")!!.steps.map { it.tool to it.target })
        routes.save("  CALL MOM ", listOf(RunEvent.ToolResult(3, 1, "ask_user", "{}")), knownTools())
        assertEquals(1, routes.count())
        assertEquals(listOf("ask_user"), routes.find("Call mom")!!.steps.map { it.tool })
    }
}
