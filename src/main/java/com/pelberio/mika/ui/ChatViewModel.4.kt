package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.memory.RunNotes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val scope: CoroutineScope,
    private val actions: TaskActions,
    private val activeConversations: StateFlow<List<String>>,
    internal val learning: LearningActions?,
    private val memoryItems: StateFlow<List<MemoryItem>>,
    private val sandboxReady: StateFlow<Boolean>,
    private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>,
) {

    /**
     * Single source of the chat screen state. Every edit goes through update, so concurrent
     * changes from launched coroutines are not lost.
     */
    internal val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()
    /**
     * Composer drafts keyed by conversation id. They are read when that conversation is not the
     * one on screen, as in attach and libraryDraft.
     */
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())
    /**
     * Conversation ids already deleted. libraryDraft returns null for them.
     */
    internal val _deleted = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Conversation ids whose deletion is in progress. libraryDraft treats them like deleted ones.
     */
    internal val deleting = mutableSetOf<String>()

    /** Index of the exchange that is currently streaming, or negative when none is. */
    private var liveIndex = -1

    /**
     * Without a pendingId nothing is approved and the note stays shown.
     */
    fun approveNote(runId: String, note: MemoryNote) {
        val id = note.pendingId ?: return
        scope.launch {
            learning?.approve(id)
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    /**
     * Unlike approveNote, this removes the note even when it has no pendingId; only the reject
     * call is skipped.
     */
    fun rejectNote(runId: String, note: MemoryNote) {
        scope.launch {
            note.pendingId?.let { learning?.reject(it) }
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    /** Resolves memory ids to their texts; ids of memories that no longer exist are skipped. */
    fun usedMemoryTexts(ids: List<String>): List<String> {
        val byId = memoryItems.value.associateBy { it.id }
        return ids.mapNotNull { byId[it]?.content }
    }

    fun viewSkill(note: SkillNote) {
        note.draftId?.let { learning?.viewSkill(it) }
    }

    /**
     * Only suspended skills, those with a name in suspended, can be restored; other notes are
     * ignored.
     */
    fun restoreSkill(runId: String, note: SkillNote) {
        val name = note.suspended ?: return
        scope.launch {
            learning?.restoreSkill(name)
            editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
        }
    }

    fun deleteSkill(runId: String, note: SkillNote) {
        val name = note.suspended ?: return
        scope.launch {
            learning?.deleteSkill(name)
            editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
        }
    }

    /**
     * Applies [change] to the exchange of [runId] in [_ui], then saves that exchange's
     * notes through [LearningActions.save] for the current conversation.
     */
    internal suspend fun editNotes(runId: String, change: (Exchange) -> Exchange) {
        // update may rerun its lambda, so saved is reassigned on each attempt and ends as the
        // exchange from the committed state. It stays null if no exchange has this runId.
        var saved: Exchange? = null
        _ui.update { ui ->
            ui.copy(exchanges = ui.exchanges.map { ex ->
                if (ex.runId == runId) change(ex).also { saved = it } else ex
            })
        }
        val ex = saved ?: return // 该轮对话在整理期间被删除
        // The UI has already changed at this point. Without a current conversation, the notes are
        // just not persisted.
        val conversation = _ui.value.conversationId ?: return
        learning?.save(RunNotes(conversation, runId, ex.memoryNotes, ex.usedMemory, ex.skillNotes))
    }

    /**
     * attach records this value before describing files. If it differs afterwards, a newer shared
     * draft has arrived and the result is dropped.
     */
    internal var sharedDraftSerial = 0L

    internal fun onSharedFiles(files: List<SharedFile>) {
        // Shared files only attach to the exchange that is streaming. The bounds check below
        // protects against an exchange list that shrank.
        if (liveIndex < 0) return
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            if (liveIndex in exchanges.indices) {
                exchanges[liveIndex] = exchanges[liveIndex].copy(sharedFiles = files)
            }
            ui.copy(exchanges = exchanges)
        }
    }

    /** Attaching is allowed while idle, or while a turn runs if follow-ups are queued. */
    private fun canAttach(ui: ChatUi): Boolean =
        ui.attachEnabled && !ui.importing &&
            (ui.composer == ComposerMode.Idle ||
                ui.composer != ComposerMode.Idle && ui.followUpMode == FollowUpMode.Queue)

    fun attach(uris: List<String>, conversationId: String? = _ui.value.conversationId) {
        if (uris.isEmpty()) return
        // Requests aimed at a conversation other than the one shown are ignored. The default
        // argument makes this pass.
        if (conversationId != _ui.value.conversationId) return
        if (!canAttach(_ui.value)) return
        // The owner and baselines are captured now, because the user may switch conversations
        // while describeAttachments suspends.
        val ownerId = draftConversation()
        val baselineSharedDraft = _ui.value.sharedDraft
        val baselineSerial = sharedDraftSerial
        scope.launch {
            val described = try {
                describeAttachments(uris)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // Still on the owner conversation: drop the result if attaching was disabled meanwhile
            // or the shared-draft serial moved.
            if (_ui.value.conversationId == ownerId &&
                (!canAttach(_ui.value) || sharedDraftSerial != baselineSerial)
            ) return@launch
            // Switched away: drop the result if the owner's stored sharedDraft changed since
            // launch.
            if (_ui.value.conversationId != ownerId &&
                drafts.value[ownerId]?.sharedDraft != baselineSharedDraft
            ) return@launch
            updateDraft(ownerId) { draft ->
                val (attachments, dropped) = AttachTray.add(draft.attachments, described)
                draft.copy(attachments = attachments, notices = emptyList(), dropped = dropped)
            }
        }
    }

    fun libraryTargetConversation(): String = draftConversation()

    /**
     * Returns the draft that library files may be added to, or null when adding is not allowed.
     */
    private fun libraryDraft(conversationId: String): ComposerDraft? {
        val ownerId = conversationId.takeIf { it.isNotBlank() } ?: return null
        if (
            ownerId in _deleted.value ||
            ownerId in deleting ||
            !sandboxReady.value
        ) return null
        val currentUi = _ui.value.takeIf { it.conversationId == ownerId }
        if (currentUi != null && !canAttach(currentUi)) return null
        // The visible conversation's draft comes from the UI. Otherwise the stored draft is used,
        // or a fresh empty one.
        val draft = currentUi?.let(::draft) ?: drafts.value[ownerId] ?: ComposerDraft()
        // A hidden conversation whose turn is still active is refused, as is any draft mid-import.
        return draft.takeIf { !it.importing && (currentUi != null || !activeConversations.value.contains(ownerId)) }
    }

}
