/*
 * Holds the chat screen's state for one window and moves it between conversations: opening,
 * starting, branching and retrying all rewrite the single _ui flow, while the outgoing composer
 * draft is parked in a map keyed by conversation. Shared drafts are saved through the optional
 * SharedDraftStore before they reach the UI, and discardSharedDraft removes them from both the
 * live state and the parked map. Each scroll jump carries a rising serial, and consumeJump clears
 * only the jump it is handed. Switching chats checks activeConversations to decide between
 * following a running task and resuming queued follow-ups.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.RetryAttachmentResult
import com.pelberio.mika.chat.RetryAttachmentStatus
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.userscreen.UserScreenMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The default sharedDraftUri always throws, so without a host-supplied builder discardSharedDraft
 * gets a null image URI through its runCatching.
 */
class ChatViewModel(
    val store: ConversationStore,
    val sharedDrafts: SharedDraftStore? = null,
    private val sharedDraftUri: (String) -> String = {
        error("Shared drafts need the host context to build a draft URI")
    },
    private val actions: TaskActions,
    private val activeConversations: StateFlow<List<String>>,
    // Conversations deleted in another window, possibly still open here.
    private val deleted: StateFlow<Set<String>>,
) {

    // The chat screen's state for the open conversation.
    private val _ui = MutableStateFlow(ChatUi())
    // Where the chat scroll lands right after it rebuilds: the anchor exchange
    // when the user jumped in from the path bar, otherwise the bottom (null).
    // consumeJump clears it once delivered, a fresh jump replaces no matter
    // what the chat showed before.
    private val _jump = MutableStateFlow<ChatJump?>(null)
    // Bumped before each jump, so two jumps to the same conversation and target still differ in
    // their serial.
    private var jumpSerial = 0L
    // Composer work that survives opening another chat, keyed by the
    // conversation it belongs to.
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())
    // Conversations whose deletion is under way here.
    val deleting = mutableSetOf<String>()

    // A short-lived label spelling out the branch copy this start replayed.
    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)
    // The live conversation's row, or -1 once another conversation is shown.
    private var liveIndex = -1
    private var lingerJob: Job? = null
    // Set when a shared draft is applied.
    private var draftStateChanged = false
    // Grows by one on every shared draft that lands in the composer.
    var sharedDraftSerial = 0L

    // Returns false when there is no draft store or saving fails. With no conversation open, a new
    // one is created first so the draft has an id to be saved under.
    private fun applySharedDraftToCurrent(prepared: SharedDraft): Boolean {
        val id = _ui.value.conversationId ?: store.newConversation()
        val persisted = persistSharedDraft(id, prepared) ?: return false
        val (draft, attachments) = persisted
        // Retire the pending share before the picture becomes submittable.
        cancelPendingSharedDraft()
        draftStateChanged = true
        sharedDraftSerial += 1
        _ui.update {
            it.copy(
                conversationId = id,
                sharedDraft = draft,
                text = draft.text,
                attachments = attachments,
                attachmentProblems = emptyList(),
                attachmentNoticeSerial = 0,
                quote = null,
                attachedPage = null,
                // A shared picture queues behind a turn that is still running.
                followUpMode = if (draft.image != null && it.composer != ComposerMode.Idle) {
                    FollowUpMode.Queue
                } else {
                    it.followUpMode
                },
            )
        }
        releaseUnusedLibraryCopies()
        markCurrent(CurrentChat.Open(id))
        return true
    }

    // Yields null when no SharedDraftStore was given. A draft with an image must produce exactly
    // one attachment before it is saved; otherwise, or when save returns false, the image is
    // discarded from the store.
    private fun persistSharedDraft(
        id: String,
        prepared: SharedDraft
    ): Pair<SharedDraft, List<PendingAttachment>>? {
        val store = sharedDrafts ?: return null
        val draft = prepared.copy(conversationId = id)
        val attachments = sharedAttachments(draft)
        return if ((draft.image == null || attachments.size == 1) && store.save(draft)) {
            draft to attachments
        } else {
            store.discard(draft.image)
            null
        }
    }

    // Does nothing for a stale draft, one that is neither the live share nor the share parked
    // under its own conversation.
    private fun discardSharedDraft(target: SharedDraft? = _ui.value.sharedDraft) {
        val draft = target ?: return
        val visible = _ui.value.sharedDraft == draft ||
            drafts.value[draft.conversationId]?.sharedDraft == draft
        if (!visible) {
            return
        }
        // A failure to build the URI gives null here instead of throwing.
        val imageUri = draft.image?.let { image ->
            runCatching { sharedDraftUri(image.fileName) }.getOrNull()
        }
        sharedDrafts?.clear(draft.conversationId)
        _ui.update { ui ->
            if (ui.sharedDraft == draft) {
                ui.copy(
                    sharedDraft = null,
                    attachments = ui.attachments.filterNot { it.uri == imageUri },
                )
            } else {
                ui
            }
        }
        drafts.update { saved ->
            val current = saved[draft.conversationId]
            if (current?.sharedDraft != draft) {
                saved
            } else {
                val next = current.copy(
                    sharedDraft = null,
                    attachments = current.attachments.filterNot { it.uri == imageUri },
                )
                // A parked draft left empty, such as a share that held only the picture, is
                // dropped from the map instead of being kept.
                if (next.hasContent) saved + (draft.conversationId to next)
                else saved - draft.conversationId
            }
        }
    }

    // openConversation can return without switching, for example while busy, so the second check
    // reads the id again.
    fun openConversationAt(id: String, target: ChatTarget) {
        if (_ui.value.conversationId != id) {
            openConversation(id)
        }
        // Only an open that actually landed may anchor the scroll.
        if (_ui.value.conversationId == id) {
            _jump.value = ChatJump(id, target, ++jumpSerial)
        }
    }

    fun consumeJump(jump: ChatJump) {
        // Compare-and-clear: a newer jump set after this one was delivered survives.
        _jump.update { current -> if (current == jump) null else current }
    }

    // Open an existing conversation, carrying the composer draft across: the
    // draft stays with the thread it was written in, so it is parked or
    // restored alongside. A conversation with a task running is followed;
    // otherwise its parked state is dropped and whatever was queued continues.
    fun openConversation(id: String) {
        // Reopening the chat already shown changes nothing, including its draft.
        if (_ui.value.conversationId == id) return
        refreshParallel()
        // In parallel mode the switch is handed to switchTo and nothing below runs.
        if (parallel()) {
            // Another thread may keep working.
            switchTo(id)
            return
        }
        // While busy the request is dropped and the current chat stays open.
        if (busy()) return
        // Retire the outgoing share but keep its composer text for switching back.
        cancelPendingSharedDraft()
        keepDraft()
        // The stored transcript is read before the UI rebuilds, and restoreDraft then lays the
        // parked composer draft over it.
        val past = saved(id)
        // The chat being opened is not the live row.
        liveIndex = -1
        _ui.update {
            restoreDraft(it.rebuildForConversation(id, past, it.takeoverStage))
        }
        markCurrent(CurrentChat.Open(id))
        if (activeConversations.value.contains(id)) {
            follow(id)
        } else {
            unpark(id)
            // Messages the user queued for this chat continue.
            actions.drainFollowUps(id)
        }
    }

    // Records the current chat in the store; a failed write is ignored.
    private fun markCurrent(current: CurrentChat) {
        runCatching { store.setCurrent(current) }
    }

    // Both paths park the composer draft first. Only the parallel path creates a stored
    // conversation at once; the other rebuilds with a null id, so applySharedDraftToCurrent
    // creates one later if a share arrives.
    fun newConversation() {
        refreshParallel()
        if (parallel()) {
            // A second thread beside the one that may still be answering.
            cancelPendingSharedDraft()
            keepDraft()
            // Cancels any pending linger before the live thread is parked.
            lingerJob?.cancel()
            parkLive()
            liveIndex = -1
            _ui.update {
                it.rebuildForConversation(store.newConversation())
            }
            markCurrent(CurrentChat.Fresh)
            return
        }
        if (busy()) return
        cancelPendingSharedDraft()
        keepDraft()
        liveIndex = -1
        // A new chat keeps the current takeover stage.
        _ui.update {
            it.rebuildForConversation(null, takeoverStage = it.takeoverStage)
        }
        markCurrent(CurrentChat.Fresh)
    }

    // Whether the open conversation has a task running.
    fun currentRunning() = _ui.value.conversationId?.let { it in activeConversations.value } ?: false

    // Blocked with no conversation open, while its task runs, once it was deleted in another
    // window, while its deletion runs here, or while busy.
    private fun branchBlocked(): Boolean {
        val id = _ui.value.conversationId ?: return true
        return id in activeConversations.value || id in deleted.value || id in deleting ||
            busy()
    }

    fun branchTurn(key: String) = branchableTurn(_ui.value.exchanges, key, branchBlocked())

    fun retryTurn(key: String) = retryableTurn(_ui.value.exchanges, key, branchBlocked())

    fun clearBranchCopy() {
        _branchCopy.value = null
    }

    // Fork the visible transcript through the given turn into a new
    // conversation, leaving this one untouched.
    suspend fun branchFrom(throughTurn: Int): String? =
        branchInto(throughTurn, app = true, target = ConversationStore::branchThrough)

    // Destroys no transcript: the kept prefix is copied into a new conversation
    // and the retried turn comes back as an editable prompt with its original files.
    suspend fun branchBefore(turn: Int): BranchRetry? {
        // Worked case: turn 2's goal lists a.txt and earlier goals list b.txt and a.txt; files is
        // [a.txt], inheritedFiles is [b.txt], allFiles is [a.txt, b.txt] and attachmentLimit is 1.
        val exchanges = _ui.value.exchanges
        val clicked = exchanges.getOrNull(turn)
        val prefill = clicked?.goal.orEmpty()
        val files = branchBeforeAttachmentPaths(prefill).distinct()
        // Files attached to earlier turns, other than the retried turn's own.
        val inherited = exchanges.take(turn.coerceAtLeast(0))
            .flatMap { branchBeforeAttachmentPaths(it.goal) }
        val inheritedFiles = inherited
            .filterNot(files::contains)
            .distinct()
        val allFiles = files + inheritedFiles
        val attachmentLimit = files.size
        var copied = emptyList<RetryAttachmentResult>()
        // branchInto reports the copy results through onAttachCopy; a null conversation id ends
        // the retry with null.
        val conversationId = branchInto(
            throughTurn = turn,
            app = false,
            target = ConversationStore::branchBefore,
            attachmentFiles = allFiles,
            onAttachCopy = { results -> copied = results },
        ) ?: return null

        // Only the first attachmentLimit results can become draft attachments; inherited files go
        // to the branch but are never reattached.
        val copiable = copied.take(attachmentLimit)
        val copiedOperativeFiles = copiable.filter {
            // A copy counts only when its status is COPIED and it has a size, which makes the !!
            // below hold.
            it.status == RetryAttachmentStatus.COPIED && it.sizeBytes != null
        }
        val draftAttachments = copiedOperativeFiles.map { result ->
            PendingAttachment(
                uri = "workspace:" + conversationId + ":" + result.path,
                name = result.path.substringAfterLast('/'),
                sizeBytes = result.sizeBytes!!,
                sourceConversationId = conversationId,
                sourcePath = result.path,
            )
        }
        // The tray starts empty, and any copies past what it accepts are marked OVER_LIMIT below.
        val (accepted) = AttachTray.add(emptyList(), draftAttachments)
        // Problems cover every result that failed to copy, inherited files included, plus the
        // tray's overflow.
        val problems = copied.filterNot {
            it.status == RetryAttachmentStatus.COPIED && it.sizeBytes != null
        } + copiedOperativeFiles.drop(accepted.size).map {
            it.copy(status = RetryAttachmentStatus.OVER_LIMIT)
        }
        val text = retryText(prefill)
        // The prompt is parked as the new conversation's draft, so opening that chat restores it.
        updateDraft(conversationId) { draft ->
            draft.copy(
                text = text,
                attachments = accepted,
                attachmentProblems = problems,
            )
        }
        // Peels the page, quote and attachment wrappers off the original goal so UserScreenMessage
        // sees only the words.
        val echo = UserScreenMessage.parse(
            AttachmentMessage.parse(QuoteMessage.words(AttachedPage.words(prefill))).words
        )
        // The third value is true when the goal referred to a screen or any file came back as a
        // problem.
        return BranchRetry(
            conversationId,
            text,
            echo.hasScreen || problems.isNotEmpty(),
            problems,
            echo.hasScreen,
        )
    }

    // Unwraps the page, then the quote, then the attachment lines, and keeps the first value of
    // each file pair as its path.
    private fun branchBeforeAttachmentPaths(text: String): List<String> =
        AttachmentLines.parse(QuoteMessage.words(AttachedPage.words(text))).files.map { it.first }

}
