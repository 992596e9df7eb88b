/*
 * Drives the file library screen against the real chat. It first sends an attached notes.txt in
 * one chat, then moves to a fresh chat. With the library showing files from all conversations, it
 * shares the file and checks the chooser. Then it opens the chat the file was sent in. Last, it
 * selects the file and adds it to a new chat's draft. A local until combines the Compose rule's
 * idling with the rig's polling, so the page's coroutines and the app's main-looper work both
 * advance while a condition is awaited.
 */
package com.pelberio.mika.chat

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.FileLibraryScreen
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class FileLibraryTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    /** The library lists a file sent in a chat; it shares it, opens its chat, and adds it to a new chat's draft. */
    @Test
    fun sentFileIsListedSharedOpenedAndAddedToADraft() = Rig().use { rig ->
        val app = rig.app
        // attach takes URI strings. The offered notes URI points at the app's own provider, and
        // the copy completes asynchronously.
        rig.chat.attach(listOf(rig.offeredNotes().toString()))
        rig.until { rig.chat.ui.value.attachments.isNotEmpty() }
        rig.send("Sort this list")
        // Waits for the run to finish and the task state to go idle, so the file is recorded as
        // sent before the library reads it.
        rig.until { rig.chat.ui.value.exchanges.isNotEmpty() && rig.last().status is ExchangeStatus.Done && !app.taskState.busy.value }
        val sentIn = rig.chat.ui.value.conversationId!!
        // Moving to a fresh chat means "Open in chat" later has to switch back to sentIn.
        rig.chat.newConversation()

        // The library as the drawer's Files entry opens it (MainActivity, Route.Files).
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The page's coroutines run when the rule idles, as the app's run when its main thread does.
        fun until(done: () -> Boolean) = rig.until { rule.waitForIdle(); done() }
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent {
                MikaTheme {
                    // Both open callbacks report success only when the chat actually switched to
                    // the requested id.
                    FileLibraryScreen(
                        chat = app.chat, activeConversationId = app.chat.ui.value.conversationId, browseAllConversations = true,
                        back = {},
                        openConversation = { id -> app.chat.openConversation(id); app.chat.ui.value.conversationId == id },
                        openConversationAt = { id, target -> app.chat.openConversationAt(id, target); app.chat.ui.value.conversationId == id },
                    )
                }
            }
        }.use {
            // The file list loads asynchronously, so the row is polled for rather than asserted at
            // once.
            until { rule.onAllNodesWithText("notes.txt").fetchSemanticsNodes().isNotEmpty() }

            // Share: a chooser around ACTION_SEND whose stream the provider serves.
            rule.onNodeWithText("notes.txt").performClick()
            rule.onNodeWithText("Share").performClick()
            var chooser: Intent? = null
            // The launch is polled because the share may start after the click returns. The
            // assignment inside the lambda keeps the intent found.
            until { chooser = shadowOf(app).nextStartedActivity; chooser != null }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            // The untyped getParcelableExtra is deprecated. The inner ACTION_SEND intent sits
            // under EXTRA_INTENT in the chooser.
            @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The stream must come from the app's own attachment provider, not from the original
            // cache file.
            assertEquals(AttachFilesProvider.authority(app.packageName), stream.authority)
            // Columns come back in the order requested: index 0 is the display name and index 1
            // the size.
            app.contentResolver.query(stream, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals("notes.txt", it.getString(0))
                // "milk, eggs" is 10 characters of single-byte text, so the provider must report a
                // size of 10 bytes.
                assertEquals(10L, it.getLong(1))
            }

            // Open in chat: the chat where it was sent.
            rule.onNodeWithText("notes.txt").performClick()
            rule.onNodeWithText("Open in chat").performClick()
            // Tapping "Open in chat" must switch the chat to the conversation the file was sent
            // in.
            until { app.chat.ui.value.conversationId == sentIn }

            // Select it and add it to a new chat's draft, which then opens.
            rule.onNodeWithTag("file-library-select").performClick()
            rule.onNodeWithText("notes.txt").performClick()
            rule.onNodeWithTag("file-library-add-selected").performClick()
            rule.onNodeWithText("New chat").performClick()
            // Waits until an "Open in chat" entry shows again before finishing the batch.
            until { rule.onAllNodesWithText("Open in chat").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("file-library-batch-done").performClick()
            // The draft must land in a chat other than sentIn, carrying exactly the one
            // attachment.
            until { app.chat.ui.value.conversationId != sentIn && app.chat.ui.value.attachments.isNotEmpty() }
            assertEquals("notes.txt", app.chat.ui.value.attachments.single().name)
        }
    }
}
