/*
 * Walks the settings list and its subpages from a paired start. It also checks that two choices,
 * theme mode and personal start page, take effect and hold in a new activity. visit taps a row,
 * waits for text from the page it opens and leaves by Back, so each call ends on the list it began
 * from. The After step resets both FeatureFlags values, so the next test starts with the system
 * theme and the normal start.
 */
package com.pelberio.mika.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.core.view.WindowCompat
import com.pelberio.mika.cap.phone.setup.RootShell
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import com.pelberio.mika.ui.mainThreadComposeRule

/** The pages the settings list opens, and a choice made on one of them taking effect. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @After
    fun followSystem() { FeatureFlags.get(rig.app).apply { themeMode = ThemeMode.System; setPersonalStart(false) } }

    /** Taps [row], checks [shows] is on the page it opens, and leaves it by the page's back arrow. */
    private fun visit(row: String, shows: String) {
        rig.tap(row)
        rig.waitForText(shows)
        rig.tap("Back")
    }

    /**
     * Marks the app as paired before starting it, then opens Settings and waits for its Advanced
     * row.
     */
    private fun settings(): ActivityController<MainActivity> {
        rig.pairedBefore()
        return rig.start().also { rig.tap("Settings"); rig.waitForText("Advanced") }
    }

    @Test
    fun everyPageOfTheListOpens() {
        settings()
        visit("Notifications", "Task channels")
        visit("Language and appearance", "Accent colour")
        visit("Suggested tasks", "Drag to change the order.")
        visit("App access", "A blocked app is never operated. A shared screen is sent to the model while Mika works in that app.")

        rig.tap("Advanced")
        rig.waitForText("Quit Mika")
        // Network proxy and Web search are left with Cancel instead of Back, so they are not
        // walked with visit.
        rig.tap("Network proxy")
        rule.onNodeWithTag("net-proxy-url").assertExists()
        rig.tap("Cancel")
        rig.tap("Web search")
        rig.waitForText("SearXNG")
        rig.tap("Cancel")
        visit("Sandbox", "Network access")
        visit("MCP", "Local network")
        visit("MCP servers", "0 servers")
        // The root row is there exactly when this machine has an su.
        assertEquals(RootShell.su() != null, rig.shows("Root"))
        if (rig.shows("Root")) visit("Root", "Root commands")
        // Recovery stays open while Self-check is visited. The following Back returns to Advanced
        // before Developer options.
        rig.tap("Recovery")
        visit("Self-check", "Mika needs it to see and tap the screen.")
        rig.tap("Back")
        rig.tap("Developer options")
        visit("Run stats", "Model calls")
        assertTrue(rig.shows("Detailed traces"))
    }

    @Test
    fun appearanceChoiceIsSavedAndApplied() {
        // Reads the live insets controller of the given activity. Light status bars mean the light
        // theme is applied.
        fun lightBars(a: ActivityController<MainActivity>) =
            WindowCompat.getInsetsController(a.get().window, a.get().window.decorView).isAppearanceLightStatusBars
        val first = settings()
        assertTrue(lightBars(first))
        rig.tap("Language and appearance")
        rig.tap("Dark")
        rig.waitFor { rule.onAllNodes(hasText("Dark") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(ThemeMode.Dark, FeatureFlags.get(rig.app).themeMode)
        assertFalse(lightBars(first))
        // The next start keeps it.
        first.pause().stop().destroy()
        // The new activity reads the saved Dark mode and keeps dark-theme status bars.
        assertFalse(lightBars(rig.start()))
    }

    @Test
    fun personalStartSwitchOpensThePersonalAgent() {
        val first = settings()
        rig.tap("Personal start page")
        rig.waitFor { FeatureFlags.get(rig.app).personalStart() }
        first.pause().stop().destroy()
        rig.start()
        // The new start shows this text instead of the Hub.
        rig.waitForText("进入模型")
        assertFalse(rig.shows("Hub"))
    }
}
