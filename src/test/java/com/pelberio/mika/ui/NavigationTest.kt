/*
 * Opens each page from its button and checks that back returns to the page it came from. `visit`
 * does this in four steps: tap, wait for the page's text, back, and wait for the return text. The
 * first test walks the home screen, Settings, Memory, About and licenses, and phone setup. The
 * second test opens the personal conversation and goes through the model pages and each drawer
 * entry.
 */
package com.pelberio.mika.ui

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every page of Route opens from its button, and back returns to where it was opened. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** Taps [button], waits for [page], goes back and checks [returnTo] shows again. */
    private fun visit(activity: org.robolectric.android.controller.ActivityController<MainActivity>, button: String, page: String, returnTo: String) {
        rig.tap(button)
        rig.waitForText(page)
        rig.back(activity)
        rig.waitForText(returnTo)
    }

    @Test
    fun homePagesOpenAndBackReturns() {
        // Marks the phone as paired first, so the start opens on the home screen.
        rig.pairedBefore()
        val home = rig.start()
        rig.tap("Settings")
        rig.waitForText("Memory and data")
        visit(home, "Memory and data", "Nothing remembered yet", "About Mika")
        rig.tap("About Mika")
        // The licenses page has to show its heading with a count of six.
        visit(home, "Open-source licenses", "Third-party software (6)", "Check for updates")
        rig.back(home)
        rig.waitForText("Memory and data")
        rig.back(home)
        rig.waitForText("Hub")
        // The USB prompt on the home screen opens phone setup.
        visit(home, "Connect this phone to the computer over USB to finish setup.", "Phone setup", "Hub")
        // Back on the home screen stays there.
        rig.back(home)
        assertTrue(rig.shows("Hub"))
    }

    @Test
    fun personalAgentDrawerAndModelPagesOpenAndBackReturns() {
        rig.pairedBefore()
        // Opening the "personal-main" conversation at start gives the drawer and model entry.
        val activity = rig.start(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
        rig.waitForText("进入模型")
        rig.tap("进入模型")
        rig.waitForText("Main model")
        visit(activity, "Speech recognition", "Choose how Mika hears you.", "Main model")
        visit(activity, "Usage", "Usage", "Main model")
        rig.back(activity)
        // Each drawer page returns to the reopened drawer.
        rig.tap("打开侧栏")
        for ((entry, page) in listOf("Plans" to "No plans yet", "Memory" to "Memory and data", "Browser" to "History",
            "Files" to "No files yet", "Screens" to "No task is running.", "Settings" to "Memory and data", "About" to "Check for updates")) {
            // Each drawer entry is checked the same way: back has to show the drawer's close
            // control again.
            visit(activity, entry, page, "Close navigation menu")
        }
    }
}
