/*
 * Launches MainActivity with two ACTION_SEND intents, one plain text and one PNG with a caption,
 * and checks that each lands in the chat's sharedDraft. For the image it also checks that the
 * staged file has the same byte length as the PNG the test wrote.
 */
package com.pelberio.mika.chat

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import com.pelberio.mika.ui.MainActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareIntoDraftTest {
    /** Text shared from another app becomes the chat's draft; one shared image is staged into it. */
    @Test
    fun sharedTextAndImageLandInTheDraft() = Rig().use { rig ->
        val text = Intent(rig.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Summarize this article")
        // use closes the scenario once the draft shows, so the second share launches a new
        // activity.
        ActivityScenario.launch<MainActivity>(text).use {
            rig.until { rig.chat.ui.value.sharedDraft?.text == "Summarize this article" }
        }

        // Writes a real 4x3 RGB PNG in memory, so the share carries decodable image bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://com.example.gallery/photos/7")
        // Robolectric's shadow content resolver hands these bytes to the app when it opens the
        // content URI.
        shadowOf(rig.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        val image = Intent(rig.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, "What is this?")
        ActivityScenario.launch<MainActivity>(image).use {
            rig.until { rig.chat.ui.value.sharedDraft?.image != null }
        }
        val draft = rig.chat.ui.value.sharedDraft!!
        // With an image attached, the caption is read from assistantText, while the text-only
        // share above was read from text.
        assertEquals("What is this?", draft.assistantText)
        val staged = rig.app.sharedDrafts.imageFile(draft.image!!.fileName)!!
        // Equal lengths show that the whole stream was copied into the staged file.
        assertTrue(staged.length() == png.size().toLong())
    }
}
