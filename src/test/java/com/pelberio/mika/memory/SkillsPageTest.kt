/*
 * Drives the Skills part of Memory and data through Compose under Robolectric and checks each
 * action against the store that rig.app.memory.skills() returns. Both tests reach the page through
 * openSegment, which pairs, starts the app, walks Settings → Memory and data and picks a segment
 * by its tag. The first test seeds two skills plus a draft that updates each one. It then archives
 * one draft, edits and accepts the other, and switches, shares, restores and deletes the result.
 * The second test imports pasted markdown.
 */
package com.pelberio.mika.memory

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.pelberio.mika.ui.mainThreadComposeRule

/** Memory and data → Skills: drafts accepted with edits or archived; skills switched, shared, restored, deleted, imported. */
@RunWith(RobolectricTestRunner::class)
class SkillsPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }
    private val skills get() = rig.app.memory.skills()

    /**
     * The front matter is five key lines between two --- lines, so index 6 of lines() is the body.
     * The check on order-coffee reads the body at that index.
     */
    private fun md(name: String, body: String) =
        "---\nname: $name\ndescription: Does $name\nsource: taught\nlearned_from: run-1\n---\n$body\n"
    private fun skill(name: String, body: String, updates: String? = null) =
        PersonalSkill(name, md(name, body), SkillStatus.active, "run-1", updates, 1L, emptyList(), "demonstrated")

    /**
     * Waiting for the empty memory text means the segment tag is looked up only after the page has
     * drawn. waitFor { true } only lets the UI settle.
     */
    private fun openSegment(tag: String) {
        rig.pairedBefore()
        rig.start()
        rig.tap("Settings")
        rig.tap("Memory and data")
        rig.waitForText("Nothing remembered yet")
        rule.onNodeWithTag(tag).performClick()
        rig.waitFor { true }
    }

    /**
     * n counts from zero. Scrolling first keeps the target on screen for the click.
     */
    private fun tapNth(text: String, n: Int) { rule.onAllNodesWithText(text)[n].performScrollTo().performClick(); rig.waitFor { true } }

    @Test
    fun draftsAcceptedOrArchivedAndSkillsSwitchedSharedRestoredDeleted() {
        skills.install(skill("water-plants", "Open the garden app."))
        skills.install(skill("order-coffee", "Open the coffee app."))
        skills.pend("d1", skill("water-plants", "Open the garden app and start zone 1.", updates = "water-plants"))
        skills.pend("d2", skill("order-coffee", "Open the tea app.", updates = "order-coffee"))
        openSegment("segment-Pending")
        rig.waitForText("Drafts")

        // Archives the second draft, d2. The installed order-coffee must keep its coffee body, not
        // the tea one from the draft.
        tapNth("Archive", 1)
        rig.waitFor(what = "archived") { "d2" !in skills.drafts() }
        assertEquals("Open the coffee app.", skills.get("order-coffee")?.markdown?.lines()?.get(6))

        rig.tap("Try it")
        // The draft says zone 1. Saving zone 2 text shows that the user's edit is what gets
        // accepted, not the draft.
        rule.onNodeWithTag("skill-markdown").performTextReplacement(md("water-plants", "Open the garden app and start zone 2."))
        rig.tap("Save")
        rig.waitFor(what = "accepted") { skills.drafts().isEmpty() && skills.get("water-plants")?.markdown?.contains("zone 2") == true }

        rule.onNodeWithTag("segment-Skills").performScrollTo().performClick()
        rig.waitForText("My skills")
        // Index 1 is taken as the switch for water-plants. Two taps suspend the skill and then
        // make it active again.
        rule.onAllNodes(isToggleable())[1].performClick()
        rig.waitFor(what = "suspended") { skills.get("water-plants")?.status == SkillStatus.suspended && rig.shows("Suspended", substring = true) }
        rule.onAllNodes(isToggleable())[1].performClick()
        rig.waitFor(what = "restored") { skills.get("water-plants")?.status == SkillStatus.active }

        rig.tap("water-plants")
        rig.tap("Share")
        // The share intent arrives wrapped in EXTRA_INTENT. Its text must keep the name and the
        // edited body but drop the learned_from and source lines.
        val shared = shadowOf(rig.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "zone 2" in text && "name: water-plants" in text)
        assertFalse(text, "learned_from" in text || "source:" in text)

        rig.tap("water-plants")
        rig.tap("Restore previous version")
        rig.waitFor(what = "previous version") { skills.get("water-plants")?.markdown?.contains("zone") == false }

        rig.tap("water-plants")
        rig.tap("Delete")
        rig.waitFor(what = "deleted") { skills.get("water-plants") == null && !rig.shows("water-plants") }
        assertEquals(listOf("order-coffee"), skills.all().map { it.name })
    }

    @Test
    fun skillImportedFromAPastedSkillMd() {
        openSegment("segment-Skills")
        rig.waitForText("No skills yet")
        rig.tap("Import skill")
        rule.onNodeWithTag("skill-markdown").performTextInput("---\nname: tidy-desk\n---\nClear the desk.\n")
        rig.tap("Import")
        rig.waitForText("no_description")
        // The fenced retry must import without the fence. Its source is saved as imported even
        // though the pasted text says taught.
        rule.onNodeWithTag("skill-markdown").performTextReplacement("```\n" + md("tidy-desk", "Clear the desk.") + "```")
        rig.tap("Import")
        rig.waitFor(what = "imported") { skills.get("tidy-desk") != null && rig.shows("tidy-desk") }
        val saved = skills.get("tidy-desk")!!
        assertEquals("imported" to SkillStatus.active, saved.source to saved.status)
        assertTrue(saved.markdown.startsWith("---\nname: tidy-desk"))
        assertTrue(rig.shows("Imported", substring = true))
    }
}
