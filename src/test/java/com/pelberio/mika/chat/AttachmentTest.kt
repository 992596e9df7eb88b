/*
 * Covers the chat screen's attach path end to end. The attach button opens a GET_CONTENT picker,
 * and the test answers it with a file URI from the app's own provider. Once the attachment
 * appears, it types a goal and sends it. It then expects the answer to name the file under
 * /workspace/inbox. The file's bytes must be copied into that conversation's sandbox workspace,
 * and the composer's attachments cleared.
 */
package com.pelberio.mika.chat

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.ui.ExchangeStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    /** A file picked from the composer's attach button goes with the goal into the run's workspace. */
    @Test
    fun pickedFileIsCopiedIntoTheWorkspaceAndNamedInTheGoal() = Rig().use { rig ->
        val app = rig.app
        // Writes "milk, eggs" to notes.txt in the cache and registers that stream on the shadow
        // resolver for the returned URI.
        val uri = rig.offeredNotes()
        showChatScreen(app).use { scenario ->
            lateinit var activity: ComponentActivity
            // onActivity runs on the main thread. The activity is captured so its shadow can read
            // and answer the picker launch.
            scenario.onActivity { activity = it }
            rule.onNodeWithTag("composer-attach").performClick()
            // Pops the launch made by the attach click. If the click launched nothing, this is
            // null and the next line fails.
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Hands the picker's result back to the activity as if the user had chosen the notes
            // URI.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            // Copying the attachment is asynchronous, so the test polls through the rig, which
            // also idles the main looper.
            rig.until { rig.chat.ui.value.attachments.isNotEmpty() }
            // A substring match lets the attachment row show other text around the file name.
            rule.onNodeWithText("notes.txt", substring = true).assertExists()

            rule.onNodeWithTag("composer-input").performTextInput("Sort this list")
            rule.onNodeWithTag("composer-send").performClick()
            rig.until { rig.chat.ui.value.exchanges.isNotEmpty() }
            val done = rig.status<ExchangeStatus.Done>()
            // The answer is passed as the assertion message, so a failure prints what the run
            // actually returned.
            assertTrue(done.answer, done.answer.startsWith("Answer: Sort this list") && "/workspace/inbox/notes.txt" in done.answer)
            val id = rig.chat.ui.value.conversationId!!
            // The conversation id is known only after the send. The copy under workspace(id)/inbox
            // must hold exactly the bytes offered.
            assertEquals("milk, eggs", File(SandboxDirs(app).workspace(id), "inbox/notes.txt").readText())
            assertTrue(rig.chat.ui.value.attachments.isEmpty())
        }
    }
}
