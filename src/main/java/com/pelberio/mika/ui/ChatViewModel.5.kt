/*
 * Holds one chat screen's composer state: a ChatUi StateFlow, per-conversation drafts, and
 * bookkeeping for attachments copied from a file library. Library files can go through
 * planLibraryAttachments and then addLibraryAttachments, or be added singly with
 * addLibraryAttachment. Each kept copy's release callback and source handle are recorded under its
 * attachment URI, so later adds can detect repeats. removeAttachment also calls
 * releaseUnusedLibraryCopies, and clears or rewrites the stored shared draft when the removed URI
 * is its image. Screen-open and pip flags decide what gated lets the picture-in-picture view show.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.core.agent.QuoteMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(
    internal val sharedDrafts: SharedDraftStore?,
    private val sharedDraftUri: (String) -> String,
) {

    /**
     * Set to true whenever a library add stores new attachments in a draft.
     */
    private var draftStateChanged = false

    /** Set when the picture-in-picture view was closed. */
    private var pipClosed = false

    /** Set once the chat screen has been opened while an exchange was live. */
    private var screenSeen = false

    internal val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())

    /** Release callbacks of library copies, keyed by attachment URI. */
    private val libraryCopies = mutableMapOf<String, () -> Unit>()

    /** The library file each attachment URI was copied from. */
    private val librarySources = mutableMapOf<String, LibraryFileHandle>()
    /**
     * Keyed by attachment URI; addLibraryAttachment treats a URI found here as still referenced
     * and does not release its copy.
     */
    internal val libraryImports = mutableMapOf<String, Int>()
    /**
     * Index into ui.exchanges of the live exchange; -1 means none, which makes onScreenOpened do
     * nothing.
     */
    private var liveIndex = -1

    /**
     * Pick the sources that should reach the import. Drops sources picked twice or already
     * attached, and counts the rest against the room left in the tray.
     */
    fun planLibraryAttachments(conversationId: String, sources: List<LibraryFileHandle>): LibraryAddPlan? {
        val draft = libraryDraft(conversationId) ?: return null
        // Room is 9 minus the attachments already in the draft, never below zero; with 7 attached,
        // room is 2.
        var room = (9 - draft.attachments.size).coerceAtLeast(0)
        var duplicates = 0
        var overLimit = 0
        val toImport = ArrayList<LibraryFileHandle>()
        val seen = LinkedHashSet<LibraryFileHandle>()
        for (source in sources) {
            // A second pick of the same handle fails seen.add, and attachments are matched to
            // sources through librarySources. Duplicates are tested before room, so they never use
            // it up: sources [A, A, B, C] with room 2 gives import [A, B], duplicates 1, overLimit
            // 1.
            val duplicate = !seen.add(source) || draft.attachments.any { librarySources[it.uri] == source }
            when {
                duplicate -> duplicates++
                room <= 0 -> overLimit++
                else -> { toImport += source; room-- }
            }
        }
        return LibraryAddPlan(toImport, duplicates, overLimit)
    }

    /**
     * Merge imported library files into the conversation's draft. Copies that are not kept
     * (duplicates, no room, or no draft to add to) are released.
     */
    fun addLibraryAttachments(conversationId: String, items: List<LibraryStaged>, overLimit: Int = 0): LibraryMergeResult {
        // With no draft, every staged copy is released and the result reports nothing added, with
        // its last field true.
        val draft = libraryDraft(conversationId)
        if (draft == null) {
            items.forEach { runCatching { it.release() } }
            return LibraryMergeResult(0, 0, 0, true)
        }
        var attachments = draft.attachments
        var added = 0
        var duplicates = 0
        var full = 0
        val accepted = ArrayList<LibraryStaged>()
        for (item in items) {
            // Compares against sources recorded before this call, because librarySources is only
            // filled after the loop.
            if (attachments.any { librarySources[it.uri] == item.source }) {
                duplicates++
                runCatching { item.release() }
                continue
            }
            // A nonzero dropped count from AttachTray.add means the tray had no room, so the copy
            // is released and counted in full.
            val (merged, dropped) = AttachTray.add(attachments, listOf(item.attachment))
            if (dropped != 0) {
                full++
                runCatching { item.release() }
                continue
            }
            attachments = merged
            added++
            accepted += item
        }
        // The maps and the draft are only touched when something was kept; putIfAbsent keeps an
        // entry that already exists for a URI.
        if (added > 0) {
            draftStateChanged = true
            for (item in accepted) {
                libraryCopies.putIfAbsent(item.attachment.uri, item.release)
                librarySources.putIfAbsent(item.attachment.uri, item.source)
            }
            updateDraft(conversationId) {
                // overLimit sums the plan's refusals and those refused here, so the draft shows
                // the total left out.
                it.copy(attachments = attachments, rejected = emptyList(), overLimit = overLimit + full)
            }
        }
        return LibraryMergeResult(added, duplicates, full, false)
    }

    /**
     * Add one library-originated attachment to the conversation's draft. A source already in the
     * draft counts as added; its copy is released unless something still references the URI.
     */
    fun addLibraryAttachment(
        conversationId: String,
        item: PendingAttachment,
        source: LibraryFileHandle? = null,
        release: () -> Unit = {},
    ): LibraryAttachmentResult {
        val draft = libraryDraft(conversationId) ?: return LibraryAttachmentResult.Unavailable
        // Repeats can only be detected when a source handle is given.
        val duplicate = source != null && draft.attachments.any { librarySources[it.uri] == source }
        if (duplicate) {
            // The copy is released only when nothing holds the URI: not the import or copy maps,
            // the current tray, or any stored draft. Either way the result is Added.
            val referenced = item.uri in libraryImports || item.uri in libraryCopies ||
                _ui.value.attachments.any { it.uri == item.uri } ||
                drafts.value.values.any { d -> d.attachments.any { it.uri == item.uri } }
            if (!referenced) {
                runCatching { release() }
            }
            return LibraryAttachmentResult.Added
        }
        val (items, dropped) = AttachTray.add(draft.attachments, listOf(item))
        if (dropped != 0) {
            return LibraryAttachmentResult.Full
        }
        draftStateChanged = true
        libraryCopies.putIfAbsent(item.uri, release)
        if (source != null) {
            librarySources.putIfAbsent(item.uri, source)
        }
        updateDraft(conversationId) { it.copy(attachments = items, rejected = emptyList(), overLimit = 0) }
        return LibraryAttachmentResult.Added
    }

    /**
     * Toggle an attachment in the tray: take it off if the toggle removed it, otherwise store the
     * toggled tray. Returns false only when the tray had no room.
     */
    fun toggleAttachment(item: PendingAttachment): Boolean {
        val ui = _ui.value
        // When attaching is not allowed, nothing changes and true is returned, so no full tray is
        // reported.
        if (!canAttach(ui)) {
            return true
        }
        draftConversation()
        val t = AttachTray.toggle(ui.attachments, item)
        // A toggle that took the item off goes through removeAttachment, so the shared image and
        // library copies are handled too.
        if (ui.attachments.any { it.uri == item.uri } && t.items.none { it.uri == item.uri }) {
            removeAttachment(item.uri)
            return !t.full
        }
        _ui.update { it.copy(attachments = t.items) }
        return !t.full
    }

    /** Drop the shared image and keep only the shared text, if there is any. */
    private fun clearSharedImage(draft: SharedDraft) {
        val currentText = _ui.value.input
        if (currentText.isBlank()) {
            sharedDrafts?.clear(draft.conversationId)
        } else {
            val updated = draft.copy(text = currentText, image = null)
            // When save does not return true, the store falls back to removing only the image.
            if (sharedDrafts?.save(updated) != true) {
                sharedDrafts?.removeImage(draft.conversationId)
            }
        }
        // The UI is only changed if the shared draft is still the one passed in; it becomes null
        // when the input is blank.
        _ui.update { current ->
            if (current.sharedDraft == draft) {
                val remaining = draft.copy(text = current.input, image = null).takeUnless { it.text.isBlank() }
                current.copy(sharedDraft = remaining)
            } else {
                current
            }
        }
    }

    /**
     * Remove an attachment from the tray. If it is the shared draft's image, the shared image is
     * cleared as well.
     */
    fun removeAttachment(uri: String) {
        val shared = _ui.value.sharedDraft
        if (shared?.image != null) {
            // If sharedDraftUri throws, owned is null and never equals the uri, so the shared
            // draft stays.
            val owned = runCatching { sharedDraftUri(shared.image.fileName) }.getOrNull()
            if (owned == uri) {
                clearSharedImage(shared)
            }
        }
        _ui.update { it.copy(attachments = it.attachments.filterNot { a -> a.uri == uri }) }
        releaseUnusedLibraryCopies()
    }

    fun dismissRejected() {
        _ui.update { it.copy(rejected = emptyList(), overLimit = 0) }
    }

    /** The first time the screen opens during a live exchange, the picture-in-picture view is opened. */
    internal fun onScreenOpened() {
        // screenSeen is set before the update, so gated lets the view open on this first call.
        if (liveIndex >= 0 && !screenSeen) {
            screenSeen = true
            _ui.update { ui ->
                val live = ui.exchanges.getOrNull(liveIndex)
                if (live != null && active(live.status)) {
                    ui.copy(pip = gated(ui.pip.copy(open = true)))
                } else {
                    ui
                }
            }
        }
    }

    /**
     * Before the screen is seen, the view is fully closed. After the user closed it, it stays
     * collapsed in fallback mode. Otherwise fallback is turned off.
     */
    private fun gated(p: PipUi): PipUi =
        if (!screenSeen) p.copy(open = false, expanded = false, fallback = false)
        else if (pipClosed) p.copy(expanded = false, fallback = true)
        else p.copy(fallback = false)

    /** Set the reply-quote on the draft; blank text is ignored. */
    fun quote(from: QuoteMessage.From, text: String) {
        // Surrounding whitespace is stripped from the stored quote.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return
        }
        draftConversation()
        _ui.update { it.copy(quote = QuoteMessage.Quote(from, trimmed)) }
    }

    fun clearQuote() {
        _ui.update { it.copy(quote = null) }
    }
}
