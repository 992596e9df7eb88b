/*
 * Imports a batch of pending attachments for one conversation, then sends the message only if the
 * composer still matches what was submitted. invoke runs importAll and always runs cleanup
 * afterwards. cleanup clears the importing flag and lowers the library import counts. After
 * importing, invoke records any rejected names on the draft. It then either begins a turn or
 * enqueues a follow-up, keeping input, quote and attachments that were changed while the import
 * ran.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.chat.RetryAttachmentStatus
import com.pelberio.mika.settings.Prerequisites
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class SendWithAttachmentsLambda(
    private val items: List<PendingAttachment>,
    private val viewModel: ChatViewModel,
    private val id: String,
    private val importingImage: String?,
    private val importedUris: List<String>,
    private val text: String,
    private val serialBefore: Long,
    private val submitted: ComposerDraft,
    private val check: Prerequisites.Check,
) {
    suspend operator fun invoke() {
        val result = try {
            importAll()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels; any other failure rejects
            // every item by name.
            throw e
        } catch (_: Exception) {
            ImportResult(emptyList(), items.map { it.name })
        } finally {
            cleanup()
        }
        val goal = ChatViewModel.withAttachments(text, result.added)
        viewModel.updateDraft(id) { it.copy(importing = false, rejected = result.rejected) }
        // With workspace items present, a result with nothing added and some rejections ends here,
        // leaving only the recorded rejections on the draft.
        if (items.any { it.workspacePath != null } && result.added.isEmpty() && result.rejected.isNotEmpty()) return
        // Honour only still-live composer state.
        val live = viewModel._ui.value
        if (goal.isNotEmpty() && live.conversationId == id && id !in viewModel._deleted.value) {
            val replace = live.attachments
            // Preserve a draft replaced while importing
            val replaceDraft = viewModel.sharedDraftSerial != serialBefore
            // updated is true when a newer shared draft exists or the live attachments differ from
            // the submitted ones; those live attachments are then kept instead of cleared.
            val updated = replaceDraft || replace != submitted.attachments
            val sent = if (live.composer == ComposerMode.Idle) {
                // An idle composer starts a new turn; otherwise sending needs Queue follow-up mode
                // and depends on what enqueue returns.
                viewModel.begin(goal, id, !updated); true
            } else live.composer != ComposerMode.Idle && live.followUpMode == FollowUpMode.Queue &&
                viewModel.enqueue(goal, check)
            if (sent) {
                // Sending clears the shared draft unless a newer one replaced it
                if (!replaceDraft) viewModel.discardSharedDraft()
                viewModel._ui.update { now ->
                    val input = if (replaceDraft || now.input != submitted.input) now.input else ""
                    val quote = if (replaceDraft || now.quote != submitted.quote) now.quote else null
                    now.copy(
                        input = input,
                        quote = quote,
                        attachments = if (updated) replace else emptyList(),
                        followUpMode = if (updated && replace.isNotEmpty() && now.composer != ComposerMode.Idle) FollowUpMode.Queue else now.followUpMode,
                    )
                }
                viewModel.releaseUnusedLibraryCopies()
            }
        }
    }

    private suspend fun importAll(): ImportResult {
        val inboxItems = items.filter { it.workspacePath != null }
        // Checks run only when every inbox item belongs to this conversation; otherwise checks
        // stay empty and all inbox items are rejected below.
        val checks = if (inboxItems.all { it.workspaceConversationId == id })
            viewModel.branchWorkspace?.checkInboxAttachments(id, inboxItems.map { it.workspacePath!! }).orEmpty()
        else emptyList()
        if (inboxItems.isEmpty()) return viewModel.importAttachments(id, items.map { it.uri })
        // All or nothing: with 3 inbox items but only 2 COPIED checks, all 3 are rejected by name
        // and the uri items are not imported.
        if (checks.size == inboxItems.size && checks.all { it.status == RetryAttachmentStatus.COPIED && it.sizeBytes != null }) {
            val added = mutableListOf<Pair<String, Long>>()
            val rejected = mutableListOf<String>()
            var index = 0
            items.forEach { item ->
                if (item.workspacePath == null) {
                    val imported = viewModel.importAttachments(id, listOf(item.uri))
                    added += imported.added
                    rejected += imported.rejected
                } else {
                    // index follows checks in the same order as inboxItems, since both keep the
                    // order of items filtered on workspacePath.
                    val checkedFile = checks[index++]
                    added += checkedFile.path to checkedFile.sizeBytes!!
                }
            }
            return ImportResult(added, rejected)
        }
        return ImportResult(emptyList(), inboxItems.map { it.name })
    }

    private fun cleanup() {
        viewModel.sharedDrafts?.setImporting(importingImage, false)
        importedUris.forEach { uri ->
            val remaining = (viewModel.libraryImports[uri] ?: 1) - 1
            if (remaining == 0) viewModel.libraryImports.remove(uri) else viewModel.libraryImports[uri] = remaining
        }
        viewModel.releaseUnusedLibraryCopies()
    }
}
