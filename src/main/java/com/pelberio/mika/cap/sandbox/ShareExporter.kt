/*
 * Saves workspace files to the user's Downloads/Mika folder through MediaStore. Each file is
 * inserted as a pending item, filled while its SHA-256 is computed, then published; a failure
 * removes the item. cleanPending drops pending items a killed process left behind.
 */
package com.pelberio.mika.cap.sandbox

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.workspace.GatedFile
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ShareExporter(context: Context) {
    /**
     * Only the application context is kept; export and cleanPending both work through its content
     * resolver.
     */
    private val app = context.applicationContext

    /** Copies [file] to Downloads/Mika as [name]. */
    suspend fun export(file: GatedFile, name: String): SharedFile = withContext(Dispatchers.IO) {
        // The size is read once and bounds the copy loop, so bytes added to the file after this
        // point are not copied.
        val size = file.currentSize()
        // MAX_BYTES is 100 × 1024 × 1024 = 104,857,600 bytes; a larger file is refused before any
        // MediaStore item exists, so there is nothing to remove.
        if (size > MAX_BYTES) throw FileTooLarge(size)
        val resolver = app.contentResolver
        // The type comes from the lowercased text after the last dot; a name with no dot gives an
        // empty extension and falls back to application/octet-stream.
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, FOLDER)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused the download")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var offset = 0L
            (resolver.openOutputStream(uri) ?: throw IOException("Cannot write the download")).use { out ->
                while (offset < size) {
                    // Checking per chunk lets a cancelled export stop mid-copy; the
                    // CancellationException reaches the catch below and removes the partial item.
                    currentCoroutineContext().ensureActive()
                    // Each read asks for at most CHUNK bytes, 262,144, or what remains: a
                    // 600,000-byte file is read as 262,144, 262,144 and 75,712.
                    val chunk = file.read(offset, minOf(CHUNK.toLong(), size - offset).toInt())
                    if (chunk.isEmpty()) break
                    out.write(chunk)
                    digest.update(chunk)
                    // offset counts the bytes actually written and becomes the reported size, so
                    // an empty chunk that ends the loop early gives a size smaller than the one
                    // measured.
                    offset += chunk.size
                }
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            // The display name is read back after publishing, since MediaStore can store a
            // different name than the one asked for; without a row the requested name is used.
            val shown = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: name
            SharedFile(
                name = shown,
                size = offset,
                savedAs = "$FOLDER/$shown",
                uri = uri.toString(),
                sha256 = digest.digest().joinToString("") { "%02x".format(it) },
            )
        } catch (t: Throwable) {
            // Any failure, cancellation included, deletes the item; a failing delete is swallowed
            // so the original error is the one rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw t
        }
    }

    /** Deletes this app's pending items in Downloads/Mika. */
    fun cleanPending() {
        val resolver = app.contentResolver
        val args = Bundle().apply {
            // The LIKE pattern matches every relative path that starts with Download/Mika.
            putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?")
            putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("$FOLDER%"))
            // MATCH_ONLY limits the query to pending items, so published downloads are not
            // selected.
            putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_ONLY)
        }
        val ids = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), args, null)
            ?.use { c -> buildList<Long> { while (c.moveToNext()) add(c.getLong(0)) } } ?: return
        ids.forEach { id ->
            runCatching {
                resolver.delete(android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), null, null)
            }
        }
    }

    private companion object {
        const val FOLDER = "Download/Mika"
        const val MAX_BYTES = 100L * 1024 * 1024
        const val CHUNK = 256 * 1024
    }
}
