/*
 * Fills the secretary's state with two messages, one naming remember and one naming delegate_task.
 * It then opens the personal-main conversation and its profile and checks each tab. The first tab
 * shows the task title, the next shows the remembered text, and the skills tab shows My skills
 * without that text.
 */
package com.pelberio.mika.personal

import android.content.Intent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.ui.StartRig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The secretary's profile shows its tasks, what it remembered and the skills, one tab each. */
@RunWith(RobolectricTestRunner::class)
class PersonalProfileTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun profileTabsShowTasksMemoryAndSkills() = ChatCompletionsStub().use { llm ->
        val app = rig.app
        useStubModel(app, llm)
        rig.pairedBefore()
        runBlocking { app.personal.send("Please remember {\"text\":\"The user takes oat milk\"}") }
        // A turn takes every waiting message at once: the second is sent after the first is answered.
        rig.waitFor(30_000, "the first answer") { app.personal.state.value.messages.any { it.role == "assistant" } }
        runBlocking { app.personal.send("Please delegate_task {\"title\":\"Weather\",\"goal\":\"Check tomorrow's weather\"}") }
        rig.waitFor(30_000, "the delegated task") { app.personal.state.value.tasks.isNotEmpty() }

        // The open_conversation extra starts MainActivity on the personal-main chat, where the
        // personal-profile tag is then looked up.
        rig.start(Intent(app, com.pelberio.mika.ui.MainActivity::class.java).putExtra("open_conversation", "personal-main"))
        rule.onNodeWithTag("personal-profile").performClick()
        rig.waitForText("Weather")
        // Tabs are tapped by their labels as shown. The final assertion proves that the skills tab
        // replaces the memory list rather than adding to it.
        rig.tap("记忆")
        rig.waitForText("The user takes oat milk")
        rig.tap("技能")
        rig.waitForText("My skills")
        assertFalse(rig.shows("The user takes oat milk"))
    }
}
