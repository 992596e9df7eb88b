/*
 * Holds the chat screen's state as flows and runs its branching and deletion work, with store and
 * disk calls moved onto the io context. branchInto copies the open conversation into a new id and
 * copies its inbox or retry attachments. It then opens the copy only if the source is still on
 * screen. Deletion marks ids in deleting and _deleted at once, drops their drafts and leaves the
 * open conversation. It then deletes from the store in a coroutine on scope and clears the marks
 * afterwards. Both paths read conversationId from _ui to decide which conversation is open.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchOrigin
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteBatch
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.RetryAttachmentResult
import com.pelberio.mika.chat.RetryAttachmentStatus
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** Chat screen's state machine. */
class ChatViewModel(
    private val io: CoroutineContext = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val store: ConversationStore,
    private val clock: () -> Long = System::currentTimeMillis,
    private val deletionImpact: (id: String) -> DeleteImpact = { DeleteImpact(0, null) },
    private val branchWorkspace: BranchWorkspace? = null,
    /** Disk store for unsent drafts; without one, drafts live only in [drafts]. */
    private val sharedDrafts: SharedDraftStore? = null,
) {
    // Starts as ChatUi.NoModel; its conversationId decides which conversation branching and
    // deletion treat as open.
    private val _ui = MutableStateFlow<ChatUi>(ChatUi.NoModel)
    val ui: StateFlow<ChatUi> = _ui

    /** Every conversation's unsent composer draft, keyed by conversation id. */
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())

    /** Conversations whose delete is under way. */
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())

    /** Ids already handed to a delete, so a second request for the same one is ignored. */
    private val deleting = mutableSetOf<String>()

    /** Outcome of the last inbox copy into a new branch. */
    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)

    // Progress of a reported delete: (count, 0, 0) when the batch starts, (count, count, 0) once
    // the store deletes finish, and null after clearDeleteBatch.
    private val _deleteBatch = MutableStateFlow<DeleteBatch?>(null)
    val deleteBatch: StateFlow<DeleteBatch?> = _deleteBatch

    /** Draft for a new branch: the prefill and accepted attachments, plus the names of attachments
     *  that failed to copy unless the branch is already on screen. */
    private fun branchBeforeDraft(
        prefill: String,
        accepted: List<String>,
        targetId: String,
        failures: List<RetryAttachmentResult>,
        draft: ComposerDraft,
    ): ComposerDraft = draft.copy(
        text = prefill,
        attachments = accepted,
        missingAttachments = if (_ui.value.conversationId == targetId) {
            // When the target is already on screen, no missing names are listed; otherwise each
            // failed path is cut to its last segment, e.g. "inbox/a/photo.png" becomes
            // "photo.png".
            emptyList()
        } else {
            failures.map { it.path.substringAfterLast('/') }
        },
    )

    /** Copies the current conversation into a new one and returns its id, or null when nothing was branched. */
    private suspend fun branchInto(
        turn: Int,
        afterTurn: Boolean,
        allowed: (List<Exchange>, Int, Boolean) -> Boolean,
        retryPaths: List<String>? = null,
        onRetryCopied: (List<RetryAttachmentResult>) -> Unit = {},
    ): String? {
        // _branchCopy is reset before _ui is read, so a branch that is rejected or fails leaves no
        // earlier copy result behind.
        refreshParallel()
        _branchCopy.value = null
        val ui = _ui.value
        val sourceId = ui.conversationId ?: return null
        // allowed gets the exchanges, the turn and whether branching is blocked; false stops
        // before any conversation id is created.
        if (!allowed(ui.exchanges, turn, branchBlocked())) return null
        val targetId = store.newConversation()
        // Title order: the stored source title if not blank, then one built from the exchanges,
        // then the localized new-chat string.
        val base = withContext(io) { store.title(sourceId) }?.takeUnless { it.isBlank() }
            ?: ChatCopy.title(ui.exchanges).ifBlank { tr(R.string.chat_new) }
        val origin = BranchOrigin(sourceId, turn, afterTurn, clock())
        val created = withContext(io) {
            store.branch(sourceId, targetId, turn, afterTurn, base, origin)
        }
        // If the store does not create the branch, null is returned and the new id is never
        // opened.
        if (!created) return null
        if (retryPaths.isNullOrEmpty()) {
            // With no retry paths the whole inbox is copied; any failure other than cancellation
            // leaves _branchCopy null, while cancellation is rethrown so the coroutine still
            // stops.
            _branchCopy.value = try {
                branchWorkspace?.copyInbox(sourceId, targetId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } else {
            // Every requested path marked FAILED; used when there is no workspace or the copy
            // throws.
            val failed = retryPaths.map { RetryAttachmentResult(it, RetryAttachmentStatus.FAILED) }
            val results = try {
                branchWorkspace?.copyInboxForRetry(sourceId, targetId, retryPaths) ?: failed
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed
            }
            // Only trust results that answer for exactly the requested paths.
            onRetryCopied(if (results.map { it.path } == retryPaths) results else failed)
        }
        // _ui is read again after the suspending calls: if the user moved elsewhere or branching
        // became blocked, the id is still returned but not opened.
        if (_ui.value.conversationId == sourceId && !branchBlocked()) {
            openConversation(targetId)
        }
        return targetId
    }

    fun deleteImpact(id: String): DeleteImpact = deletionImpact(id)

    // A single delete never publishes a deleteBatch.
    fun deleteConversation(id: String) {
        deleteConversations(listOf(id), false)
    }

    fun clearDeleteBatch() {
        _deleteBatch.value = null
    }

    fun deleteConversations(ids: Collection<String>) {
        deleteConversations(ids, true)
    }

    private fun deleteConversations(ids: Collection<String>, report: Boolean) {
        // deleting.add is false for ids already pending, so repeats within ids or across calls are
        // dropped; e.g. ["a", "a"] yields ["a"].
        val targets = ids.filter { deleting.add(it) }
        if (targets.isEmpty()) return
        for (id in targets) {
            drafts.update { it - id }
            sharedDrafts?.clear(id)
            _deleted.update { it + id }
            // The open conversation is left through startOver and is not unparked; other targets
            // are unparked.
            if (id == _ui.value.conversationId) {
                startOver(id)
                continue
            }
            unpark(id)
        }
        // Runs once per batch, after every target's draft is gone.
        releaseUnusedLibraryCopies()
        if (report) {
            _deleteBatch.value = DeleteBatch(targets.size, 0, 0)
        }
        scope.launch {
            withContext(io) { targets.forEach { store.delete(it) } }
            // Marks are cleared only after every store delete in the batch returns, so these ids
            // ignore a second delete until then.
            deleting.removeAll(targets.toSet())
            _deleted.update { it - targets.toSet() }
            if (report) {
                _deleteBatch.value = DeleteBatch(targets.size, targets.size, 0)
            }
        }
    }
}
