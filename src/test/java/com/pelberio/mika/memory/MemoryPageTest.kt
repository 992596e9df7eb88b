/*
 * Drives the memory page in MainActivity through compose semantics and checks the store behind it.
 * After the first idle, the agent's selfUi opens the Memory screen. add fills the first two text
 * fields and waits for the new row; act taps a row and then one of its actions. The main test goes
 * through add, search filtering, pin, an edit that keeps the pin, delete, and the two-step clear.
 * The second test checks the message for an empty save and that the dialog still works after it is
 * dismissed.
 */
package com.pelberio.mika.memory

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.self.SelfScreen
import com.pelberio.mika.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

/** The memory page: memories added, searched, pinned, edited, deleted and cleared in two steps. */
@RunWith(RobolectricTestRunner::class)
class MemoryPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()
    /**
     * A getter, so each assertion sees the store's current list.
     */
    private val items get() = app.memory.store().items.value

    /**
     * substring lets a caller match a prefix such as the pinned label.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun add(content: String, keywords: String) {
        rule.onNodeWithText("Add").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(content)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(keywords)
        rule.onNodeWithTag("memory-save").performClick()
        // Waits up to 10 s for the new row's text to appear.
        rule.waitUntil(10_000) { shows(content) }
    }

    private fun act(row: String, action: String) {
        rule.onNodeWithText(row).performClick()
        rule.onNodeWithText(action).performClick()
        // Waiting for idle lets the action take effect before the next step.
        rule.waitForIdle()
    }

    @Test
    fun addSearchPinEditDeleteAndClearMemories() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle() // the first start has shown its welcome page before the agent opens a page
            app.selfUi.openScreen(SelfScreen.Memory)
            rule.waitUntil(10_000) { shows("Nothing remembered yet") }
            add("I live in Lyon", "city home")
            add("Coffee without sugar", "coffee")
            assertEquals(2, items.size)

            rule.onNodeWithContentDescription("Search").performClick()
            rule.onNodeWithTag("memory-search").performTextInput("lyon")
            rule.waitUntil(10_000) { !shows("Coffee without sugar") }
            assertTrue(shows("I live in Lyon"))
            // A second tap on the search icon brings back the full list.
            rule.onNodeWithContentDescription("Search").performClick()
            rule.waitUntil(10_000) { shows("Coffee without sugar") }

            act("I live in Lyon", "Pin")
            rule.waitUntil(10_000) { items.first { it.content == "I live in Lyon" }.pinned }
            // A pinned row shows a label that starts with "Pinned · ".
            rule.waitUntil(10_000) { shows("Pinned · ", substring = true) }

            act("I live in Lyon", "Edit")
            rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("I live in Paris")
            rule.onNodeWithTag("memory-save").performClick()
            rule.waitUntil(10_000) { shows("I live in Paris") }
            // The edited item must still be pinned.
            assertTrue(items.any { it.content == "I live in Paris" && it.pinned })

            act("Coffee without sugar", "Delete")
            rule.waitUntil(10_000) { !shows("Coffee without sugar") }
            // A deleted item may stay in the store with another status, so only active items are
            // checked.
            assertTrue(items.none { it.content == "Coffee without sugar" && it.status.name == "active" })

            rule.onNodeWithText("Clear all memories?").performScrollTo().performClick()
            rule.onNodeWithTag("confirm-clear").performClick()
            rule.waitUntil(10_000) { shows("Are you sure?") }
            // The first confirm only asks "Are you sure?" and leaves the store untouched. The same
            // tagged button is then tapped again to confirm.
            assertTrue(items.isNotEmpty())
            rule.onNodeWithTag("confirm-clear").performClick()
            rule.waitUntil(10_000) { shows("Nothing remembered yet") }
            // After the clear no item is active, and the page shows its empty text again.
            assertTrue(items.none { it.status.name == "active" })
        }
    }

    @Test
    fun refusedMemoryShowsAReadableMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle() // the first start has shown its welcome page before the agent opens a page
            app.selfUi.openScreen(SelfScreen.Memory)
            rule.waitUntil(10_000) { shows("Nothing remembered yet") }
            rule.onNodeWithText("Add").performClick()
            // Saving with empty content is refused with the 1 to 200 characters message. OK
            // dismisses that message.
            rule.onNodeWithTag("memory-save").performClick()
            rule.waitUntil(10_000) { shows("A memory must be 1 to 200 characters long.") }
            rule.onNodeWithText("OK").performClick()
            add("I live in Lyon", "city")
            // The refused save added nothing, so the store holds only the memory added afterwards.
            assertEquals(1, items.size)
        }
    }
}
