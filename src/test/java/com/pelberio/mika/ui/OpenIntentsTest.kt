/*
 * Feeds MainActivity the intents it accepts, both at start and later through `newIntent`. The
 * first test opens calls, then teach with a goal, then a new conversation and the personal one,
 * and checks each page or chat state. The second test sends four shares that cannot be used. Each
 * must produce exactly one refusal toast, and none may leave text or a shared draft in the chat.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The intents MainActivity takes open their pages: a conversation, calls and teach; unusable shares are refused. */
@RunWith(RobolectricTestRunner::class)
class OpenIntentsTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun callsTeachAndConversationsOpenFromTheirIntents() {
        rig.pairedBefore()
        val activity = rig.start(Intent().putExtra(MainActivity.EXTRA_OPEN_CALLS, true))
        rig.waitForText("Who Mika answers")
        rig.back(activity)
        rig.waitForText("Hub")
        // `newIntent` delivers to the running activity, so its intent handling is tested as well
        // as its launch.
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_TEACH, true).putExtra(MainActivity.EXTRA_TEACH_GOAL, "Order a coffee"))
        rig.waitForText("Teach Mika")
        assertTrue(rig.shows("Order a coffee"))
        rig.back(activity)
        rig.waitForText("Hub")
        val id = rig.app.conversations.newConversation()
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, id))
        // A plain conversation has no single text to wait for, so the test waits on the chat
        // state's conversation id.
        rig.waitFor(what = "conversation $id") { rig.app.chat.ui.value.conversationId == id }
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
        rig.waitForText("打开侧栏")
    }

    @Test
    fun unusableSharesAreRefusedWithAToast() {
        rig.pairedBefore()
        val activity = rig.start()
        val uri = Uri.parse("content://com.example.gallery/photos/2")
        // The four shares are blank text, an image, a PDF, and text of 100,001 characters.
        val shares = listOf(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "   "),
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .apply { clipData = ClipData.newRawUri("", uri).apply { addItem(ClipData.Item(uri)) } },
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri),
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x".repeat(100_001)),
        )
        for ((i, share) in shares.withIndex()) {
            activity.newIntent(share)
            // Waiting for a count of i + 1 ties each share to exactly one new toast.
            rig.waitFor(what = "refusal ${i + 1}") { ShadowToast.shownToastCount() == i + 1 }
            assertEquals("Couldn't open the shared content", ShadowToast.getTextOfLatestToast())
        }
        // A refused share must not leave anything in the chat's input or shared draft.
        assertEquals("", rig.app.chat.ui.value.input)
        assertNull(rig.app.chat.ui.value.sharedDraft)
        assertTrue(rig.shows("Hub"))
    }
}
