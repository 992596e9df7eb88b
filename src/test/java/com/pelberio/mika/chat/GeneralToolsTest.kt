/*
 * Runs the general tools through chat turns with the stub model set up by the rig. The answer
 * helper sends text and waits for a new exchange to finish Done with the task state idle, then
 * returns its answer. One test checks that memory_edit accepts only a quote taken from the user's
 * own message. The other reads a saved user screen with view_user_screen, then checks notify_user
 * against the shadow notification manager.
 */
package com.pelberio.mika.chat

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenLine
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.ui.ExchangeStatus
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The general tools, called by the model in runs started from the chat. */
@RunWith(RobolectricTestRunner::class)
class GeneralToolsTest {
    /** Sends [text] and returns the answer once the run has ended. */
    private fun Rig.answer(text: String): String {
        // The exchange count is taken first, so a Done status left from an earlier turn cannot
        // satisfy the wait.
        val before = chat.ui.value.exchanges.size
        // send reports whether the chat accepted the text, and a refused send fails here instead
        // of timing out.
        assertTrue(send(text))
        until { chat.ui.value.exchanges.size > before && last().status is ExchangeStatus.Done && !app.taskState.busy.value }
        return (last().status as ExchangeStatus.Done).answer
    }

    /** memory_edit changes a memory when the user's own words ask for it, and refuses words the user never said. */
    @Test
    fun memoryEditFollowsTheUsersWords() = Rig().use { rig ->
        val store = rig.app.memory.store()
        // add returns a Result, and getOrThrow fails the test at once if the memory could not be
        // stored.
        store.add(MemoryKind.fact, "The user lives in Lyon", listOf("city"),
            MemorySource("user_said", "I live in Lyon", null, store.clock())).getOrThrow()
        // The store starts empty in this test, so the one item is the memory just added.
        val id = store.items.value.single().id

        // The quote is not the user's: the model made up "Berlin".
        val refused = rig.answer("""memory_edit {"op":"update","id":"$id","quote":"update my city to Berl\u0069n","content":"The user lives in Berlin"}""")
        assertTrue(refused, "quote_not_from_user" in refused)
        assertEquals("The user lives in Lyon", store.items.value.single().content)

        // Here the message opens with the exact sentence later used as the quote, and a
        // memory_search runs before the edit.
        rig.answer("""Please update my city, I moved to Paris. memory_search {"query":"Lyon"} then memory_edit {"op":"update","id":"$id","quote":"Please update my city, I moved to Paris","content":"The user lives in Paris"}""")
        val item = store.items.value.single()
        assertEquals("The user lives in Paris", item.content)
        assertEquals("Please update my city, I moved to Paris", item.source?.quote)
    }

    /** view_user_screen reads a screen the user shared; notify_user posts a notification. */
    @Test
    fun sharedScreenIsReadAndTheUserIsNotified() = Rig().use { rig ->
        val conversation = rig.app.conversations.newConversation()
        // The screen is saved under this conversation, so it is opened first for the turn to run
        // in it.
        rig.chat.openConversation(conversation)
        // A 4 by 4 bitmap compressed to JPEG gives the capture real image bytes.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // save is a suspend call, run to completion here before the screen's id is used.
        val screen = runBlocking {
            rig.app.userScreens.save(conversation, CapturedScreen(jpeg,
                UserScreen("", "Tickets", "com.example.tickets", System.currentTimeMillis(), false,
                    listOf(UserScreenLine(10, 20, "Gate B12 boards at 9:40"))), listOf("com.example.tickets")))
        }
        // compose builds the user message around the saved screen's id. The text line stored with
        // the screen must reach the answer.
        val seen = rig.answer(UserScreenMessage.compose(screen.id, """When do I board? view_user_screen {"id":"${screen.id}"}"""))
        assertTrue(seen, "Gate B12 boards at 9:40" in seen)

        rig.answer("""Tell me on the phone. notify_user {"reason":"done","message":"Your boarding time is 9:40"}""")
        // Collects the text of every posted notification. A notification without EXTRA_TEXT maps
        // to null instead of failing.
        val posted = shadowOf(rig.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        assertTrue(posted.toString(), "Your boarding time is 9:40" in posted)
    }
}
