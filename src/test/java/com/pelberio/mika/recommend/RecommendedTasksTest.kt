/*
 * Tests the suggested tasks held in rig.app.recommendedTasks against two views: the settings page
 * that edits them, and the chips that an empty chat shows. The first test opens a new chat and
 * checks that the chips match the stored titles. It then walks to the page, tries saving without a
 * title, adds, edits, deletes and drags the last item to the top. Finally it goes back to check
 * that the chips follow the new order. The second test corrupts recommended-tasks.json and checks
 * that no chips show until Reset to defaults rewrites the file.
 */
package com.pelberio.mika.recommend

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

/** Settings → Suggested tasks adds, edits, deletes, reorders and resets tasks; the empty chat offers them in order. */
@RunWith(RobolectricTestRunner::class)
class RecommendedTasksTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }
    private val titles get() = rig.app.recommendedTasks.tasks.value.map { it.title }
    /**
     * Reads the first text of each chat-suggestion node, in the order the nodes are found.
     */
    private fun chatSuggestions() = rule.onAllNodesWithTag("chat-suggestion").fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    private fun save() = rule.onNodeWithTag("recommendations-save").performClick().also { rig.waitFor { true } }

    @Test
    fun addEditDeleteReorderOnThePageAndShownInTheEmptyChat() {
        val activity = rig.start()
        rig.waitForText("Scan to pair")
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, rig.app.conversations.newConversation()))
        rig.waitFor(what = "chat suggestions") { chatSuggestions().isNotEmpty() }
        assertEquals(titles, chatSuggestions())
        // The chat's drawer button, top left, has no label.
        val drawer = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().minBy { it.boundsInRoot.top + it.boundsInRoot.left }
        rule.onNode(SemanticsMatcher("drawer button") { it.id == drawer.id }).performClick()
        rig.tap("Settings")
        rig.tap("Suggested tasks")
        rig.tap("Add suggestion")
        save()
        rig.waitForText("Enter a title.")
        // Field 0 receives the title and field 1 the longer text.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Water plants")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Remind me to water the plants")
        save()
        rig.waitFor(what = "added") { titles.last() == "Water plants" }

        rig.tap("Water plants")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Water the garden")
        save()
        rig.waitFor(what = "edited") { titles.last() == "Water the garden" && "Water plants" !in titles }

        val first = titles.first()
        val count = titles.size
        // The Delete icon on the first row asks for confirmation, which the recommendations-delete
        // button gives.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.onNodeWithTag("recommendations-delete").performClick()
        rig.waitFor(what = "deleted") { titles.size == count - 1 && first !in titles }

        val garden = rig.app.recommendedTasks.tasks.value.last().id
        // Forty moves of 60 px each drag the handle 2,400 px upward, far enough to pass the rows
        // above it. The handle's tag is found in the unmerged tree.
        rule.onNodeWithTag("recommendations-drag-$garden", useUnmergedTree = true).performScrollTo().performTouchInput {
            down(center)
            repeat(40) { moveBy(Offset(0f, -60f)) }
            up()
        }
        rig.waitFor(what = "reordered") { titles.first() == "Water the garden" }
        assertEquals(count - 1, titles.size)

        // Backs out to the chat, where the chips must now match the reordered list.
        repeat(3) { rig.back(activity) }
        rig.waitFor(what = "chat suggestions") { chatSuggestions() == titles }
    }

    @Test
    fun unreadableTasksAreResetToTheDefaults() {
        File(rig.app.filesDir, "recommended-tasks.json").writeText("{not json")
        rig.pairedBefore()
        rig.start()
        // The unreadable file leaves no chat-suggestion nodes.
        assertTrue(chatSuggestions().isEmpty())
        rig.tap("Settings")
        rig.tap("Suggested tasks")
        rig.waitForText("Reset to defaults")
        // Reset needs a second tap on the recommendations-reset confirmation. Afterwards the
        // unreadable flag must clear and the file must hold the default titles.
        rig.tap("Reset to defaults")
        rule.onNodeWithTag("recommendations-reset").performClick()
        rig.waitFor(what = "reset") { !rig.app.recommendedTasks.unreadable.value && titles.isNotEmpty() }
        rig.waitForText(titles.first())
        assertTrue(File(rig.app.filesDir, "recommended-tasks.json").readText().contains(titles.first()))
    }
}
