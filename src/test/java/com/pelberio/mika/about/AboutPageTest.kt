/*
 * Drives the About page through StartRig on a main-thread compose rule. The about() helper opens
 * it from Settings. The QR test uses Robolectric's shadow content resolver: it registers output
 * streams for the image rows it expects to be inserted, then checks the saved bytes, the MIME type
 * and the pending flag. It also checks that a failed write deletes its row. The licences test
 * opens the licences page and looks for the licence text.
 */
package com.pelberio.mika.about

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithTag
import com.pelberio.mika.ui.StartRig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.pelberio.mika.ui.mainThreadComposeRule

/** The About page's group sheet saves the QR image to the photos; the licences page shows the licence text. */
@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    /**
     * Built lazily, so StartRig is made only when a test first uses it, after the rule field has
     * been set.
     */
    private val rig by lazy { StartRig(rule) }

    private fun about() = rig.run {
        pairedBefore()
        // The test waits for the licences entry so that it knows the About page has finished
        // composing.
        start().also { tap("Settings"); tap("About Mika"); waitForText("Open-source licenses") }
    }

    @Test
    fun groupQrIsSavedToPhotos() {
        about()
        val media = shadowOf(rig.app.contentResolver)
        val saved = ByteArrayOutputStream()
        // The first save is expected to insert the row with id 1. Its bytes are captured in saved.
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        rig.tap("Join the user group")
        rig.tap("Save to photos")
        assertEquals("Saved to photos", ShadowToast.getTextOfLatestToast())
        // The saved file must be the raw QR resource, byte for byte.
        val qr = rig.app.resources.openRawResource(QrImage.RES).use { it.readBytes() }
        assertArrayEquals(qr, saved.toByteArray())
        // Exactly one insert, tagged image/jpeg, is followed by exactly one update that sets
        // IS_PENDING to 0, which makes the image visible once it is written.
        assertEquals("image/jpeg", media.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals(0, media.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))

        // A write that fails removes the half-made entry and says so.
        val broken = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)
        // The second save gets row id 2, whose stream throws on every write.
        media.registerOutputStreamSupplier(broken) {
            object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        }
        rig.tap("Save to photos")
        assertEquals("Couldn't save the image", ShadowToast.getTextOfLatestToast())
        // Only the half-written row is deleted; the first image stays.
        assertEquals(listOf(broken), media.deletedUris)
    }

    @Test
    fun licencesPageShowsTheLicenceText() {
        about()
        rig.tap("Open-source licenses")
        rig.waitFor { rig.shows("Apache License", substring = true) }
        rule.onNodeWithTag("license-text").assertExists()
        // The licence list names at least this library.
        assertTrue(rig.shows("OkHttp"))
    }
}
