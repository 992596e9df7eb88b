/*
 * BranchWorkspace over the sandbox work directory: each conversation's workspace holds an inbox
 * directory of attached files, and a branch gets copies of the files it refers to.
 */
package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.cap.sandbox.SandboxDirs
import java.io.File

class AndroidBranchWorkspace(private val context: Context) : BranchWorkspace {

    /**
     * A new SandboxDirs is built on each call, so every path is worked out again from the
     * conversation id.
     */
    private fun inbox(conversationId: String): File = File(SandboxDirs(context).workspace(conversationId), INBOX)

    // Only a file that resolves inside the inbox counts, so "../" paths are refused.
    private fun inboxFile(conversationId: String, path: String): File? {
        val root = inbox(conversationId)
        // Both "inbox/a.png" and "a.png" resolve to the same file, because the "inbox/" prefix is
        // removed before joining.
        val file = File(root, path.removePrefix("$INBOX/"))
        // The separator appended to the root means a sibling such as "inbox2/x" fails the prefix
        // test, and so does the inbox directory itself. canonicalPath can throw, and that counts
        // as outside.
        val inside = runCatching { file.canonicalPath.startsWith(root.canonicalPath + File.separator) }.getOrDefault(false)
        return file.takeIf { inside && it.isFile }
    }

    override fun copyInbox(sourceId: String, targetId: String): BranchCopyResult {
        val from = inbox(sourceId)
        val to = inbox(targetId)
        var copied = 0
        var failed = 0
        // Subfolders are kept through the relative path, and copyTo creates missing parent
        // directories. A missing source inbox yields no files, giving 0 copied and 0 failed.
        from.walkTopDown().filter { it.isFile }.forEach { file ->
            val ok = runCatching { file.copyTo(File(to, file.relativeTo(from).path), overwrite = true) }.isSuccess
            if (ok) copied++ else failed++
        }
        return BranchCopyResult(copied, failed)
    }

    /**
     * Paths that do not resolve inside the source inbox fail without any copy being tried. A
     * COPIED result carries the size of the new copy.
     */
    override fun copyInboxForRetry(sourceId: String, targetId: String, paths: List<String>): List<RetryAttachmentResult> =
        paths.map { path ->
            val source = inboxFile(sourceId, path)
                ?: return@map RetryAttachmentResult(path, RetryAttachmentStatus.FAILED)
            runCatching {
                val copy = source.copyTo(File(inbox(targetId), source.relativeTo(inbox(sourceId)).path), overwrite = true)
                RetryAttachmentResult(path, RetryAttachmentStatus.COPIED, copy.length())
            }.getOrElse { RetryAttachmentResult(path, RetryAttachmentStatus.FAILED) }
        }

    override fun checkInboxAttachments(conversationId: String, paths: List<String>): List<RetryAttachmentResult> =
        paths.map { path ->
            val file = inboxFile(conversationId, path)
            // COPIED here only means the file exists inside the inbox and can be read. Nothing is
            // copied.
            if (file != null && file.canRead()) RetryAttachmentResult(path, RetryAttachmentStatus.COPIED, file.length())
            else RetryAttachmentResult(path, RetryAttachmentStatus.FAILED)
        }

    private companion object {
        const val INBOX = "inbox"
    }
}
