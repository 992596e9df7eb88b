/*
 * Copies user-picked content URIs or task files into the workspace's inbox directory under
 * cleaned, numbered names. A per-file byte cap is enforced while the data streams, and disk space
 * is re-checked along the way. Both importInto and withTaskFiles run inside the tree's shared
 * section and pass each source through copyOne, which creates the gated file, fills it and deletes
 * it on failure. importInto records each URI as added or rejected without failing the whole batch.
 * withTaskFiles is all-or-nothing: one failure deletes every copy it already made.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.pelberio.mika.core.cap.sandbox.ShareRules
import com.pelberio.mika.core.workspace.GatedFile
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Imports user-chosen files into the workspace's `inbox/`.
 *
 * Each file is capped at [MAX_BYTES] while it streams, and free disk space and
 * the workspace size are re-checked every [CHECK_EVERY] copied bytes.
 */
object Attachments {
    /** Per-file cap. */
    const val MAX_BYTES = 200L * 1024 * 1024
    /** Upper bound on the workspace's own state. */
    const val WORKSPACE_MAX = 4L * 1024 * 1024 * 1024
    /** Free disk space that must remain. */
    const val MIN_FREE = 500L * 1024 * 1024

    private const val MAX_NAME = 120
    /**
     * Interval for the room check inside copyOne's read loop; it must stay at least the 64 KiB
     * buffer size so that no boundary crossing is skipped.
     */
    private const val CHECK_EVERY = 16L * 1024 * 1024
    private const val INBOX = "inbox"

    private const val TAG = "MikaAttachments"

    /**
     * Relative import name: slashes, control and invisible characters are gone, the
     * length is capped, and traversal + "hidden" leading dots cannot occur.
     */
    fun safeName(display: String): String {
        // Walks the string by code point, so a surrogate pair is kept or dropped as a whole.
        val kept = buildString {
            var i = 0
            while (i < display.length) {
                val cp = display.codePointAt(i)
                i += Character.charCount(cp)
                if (cp != '/'.code && cp != '\\'.code && !ShareRules.hiddenChar(cp)) appendCodePoint(cp)
            }
        }
        // Slashes are already gone here, so "../x" becomes "..x" and then "x" once the leading
        // dots are trimmed.
        val cleaned = kept.trim().trimStart('.')
        // A name left empty after cleaning falls back to "attachment" before the length cap is
        // applied.
        return ShareRules.fitName(cleaned.ifEmpty { "attachment" }, max = MAX_NAME)
    }

    fun numbered(name: String, n: Int): String = WorkspaceFileGate.numbered(name, n)

    /**
     * Copies one [uri] at a time, so a multi-select never needs the sum of
     * its files in memory. [freeBytes] and [workspaceBytes] can be supplied
     * by the caller.
     */
    suspend fun importInto(
        context: Context,
        uris: List<Uri>,
        workspace: File,
        gate: WorkspaceFileGate,
        tree: SandboxTree,
        // A new conversation's workspace does not exist yet, and a missing directory reports no space.
        freeBytes: () -> Long = { workspace.mkdirs(); workspace.usableSpace },
        workspaceBytes: () -> Long = { 0L },
    ): ImportResult = tree.shared {
        withContext(Dispatchers.IO) {
            val added = ArrayList<Pair<String, Long>>()
            val rejected = ArrayList<String>()
            uris.forEach { uri ->
                currentCoroutineContext().ensureActive()
                // Falls back from the provider display name to the URI's last path segment, then
                // to a fixed name.
                val name = displayName(context, uri) ?: uri.lastPathSegment ?: "attachment"
                val safe = safeName(name)
                // Checks for room before copyOne creates a file, so a full disk rejects the URI
                // without leaving an empty inbox entry.
                if (!roomLeft(freeBytes, workspaceBytes)) { rejected += safe; return@forEach }
                val result = try {
                    // copyOne hands back an open handle; use closes it right after its path and
                    // size are read.
                    copyOne(workspace, gate, safe, {
                        roomLeft(freeBytes, workspaceBytes)
                    }) {
                        context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open attachment")
                    }.use { file -> file.entry() }
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled import stops instead of being logged as a rejected
                    // file.
                    throw e
                } catch (e: Exception) {
                    // The exception type tells a full disk from a picker permission failure.
                    Log.w(TAG, "Attachment import failed for \"$safe\" (${e.javaClass.simpleName}: ${e.message})")
                    null
                }
                if (result == null) rejected += safe else added += result
            }
            ImportResult(added, rejected)
        }
    }

    /** Enough free disk space is left and the workspace is still within [WORKSPACE_MAX]. */
    internal fun roomLeft(freeBytes: () -> Long, workspaceBytes: () -> Long): Boolean =
        freeBytes() >= MIN_FREE && workspaceBytes() <= WORKSPACE_MAX

    /**
     * Copies every task file into the inbox and hands [launch] their inbox
     * entries. The handles are closed afterwards; if anything fails, the
     * copies are deleted.
     */
    suspend fun <T> withTaskFiles(
        sources: List<Pair<String, File>>,
        workspace: File,
        gate: WorkspaceFileGate,
        tree: SandboxTree,
        room: () -> Boolean,
        launch: (List<Pair<String, Long>>) -> T,
    ): T = tree.shared {
        // Holds every handle created so far, so a later failure can delete and close all of them.
        val copied = ArrayList<GatedFile>()
        try {
            for ((name, source) in sources) {
                // Checked before each copy, and copyOne checks again as the data streams.
                if (!room()) throw IOException("Not enough space for task attachments")
                copied += copyOne(workspace, gate, safeName(name), room) { source.inputStream() }
            }
            // launch runs while the handles are still open, so the entry sizes match the files it
            // receives.
            launch(copied.map { it.entry() })
        } catch (t: Throwable) {
            // Also catches cancellation and errors from launch, so no partial set of task files is
            // left behind.
            copied.forEach { it.delete() }
            throw t
        } finally {
            // Runs on both paths; after a failure, every copy is deleted before its handle is
            // closed.
            copied.forEach { it.close() }
        }
    }

    /**
     * Creates a numbered file in `inbox/`, streams [open] into it through the
     * held handle, and deletes the partial file on any failure.
     */
    internal suspend fun copyOne(
        workspace: File, gate: WorkspaceFileGate, base: String, room: () -> Boolean,
        open: () -> InputStream,
    ): GatedFile {
        // Makes sure the workspace directory exists before the gate creates the inbox file.
        workspace.mkdirs()
        val (_, file) = gate.createNumbered(workspace, INBOX, base, 1000)
        return try {
            var total = 0L
            open().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                    // && binds tighter than ||, so room() is checked only when this read crosses a
                    // multiple of CHECK_EVERY. For example, a total of 16,777,000 plus 65,536 read
                    // gives 16,842,536, whose remainder of 65,320 is less than 65,536.
                    if (total > MAX_BYTES || total % CHECK_EVERY < n && !room()) {
                        throw IOException("Attachment storage limit reached")
                    }
                    // A short read is copied down to n bytes, so bytes left over from an earlier
                    // read are never written.
                    file.write(if (n == buffer.size) buffer else buffer.copyOf(n))
                }
            }
            file
        } catch (t: Throwable) {
            try {
                // The partial file is deleted, and the finally still closes the handle if deletion
                // throws.
                file.delete()
            } finally {
                file.close()
            }
            throw t
        }
    }

    /** An inbox entry is ("/workspace/inbox/<name>", current byte size). */
    internal fun GatedFile.entry(): Pair<String, Long> = "/workspace/inbox/$name" to currentSize()

    /** The provider's display name, or null if it cannot be read. */
    internal fun displayName(context: Context, uri: Uri): String? = runCatching {
        // Only the display-name column is requested, and runCatching turns any provider error into
        // null.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()
}
