/*
 * Stores the user's skin image: import copies a picked image into the app's private files, clear
 * removes it, and file points at where it is kept.
 */
package com.pelberio.mika.ui.theme

import android.content.Context
import android.net.Uri
import java.io.File

object SkinImage {
    /** Where the imported image is kept. */
    fun file(context: Context): File = File(context.filesDir, "skin/skin-image")

    /** Copies the image at [uri] into place; false when it cannot be read or written. */
    fun import(context: Context, uri: Uri): Boolean = runCatching {
        val target = file(context)
        target.parentFile?.mkdirs()
        // Written to a temporary file first so a failed copy never leaves half an image in place.
        val tmp = File(target.parentFile, "skin-image.tmp")
        val input = context.contentResolver.openInputStream(uri) ?: return false
        input.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
        tmp.length() > 0 && tmp.renameTo(target)
    }.getOrDefault(false)

    /** Removes the stored image, if any. */
    fun clear(context: Context) {
        file(context).delete()
    }
}
