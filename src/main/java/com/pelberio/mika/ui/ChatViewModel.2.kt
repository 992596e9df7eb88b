/*
 * Keeps the composer state of a chat screen per conversation. The open conversation's draft lives
 * in `_ui`, and drafts of other conversations sit in `drafts` keyed by id. `keepDraft` stores the
 * current one, and `restoreDraft` moves a stored one back and drops it from the map, so each draft
 * has exactly one home. Shared drafts are mirrored into `sharedDrafts` and cleared once they hold
 * neither text nor an image. Library file copies stay alive only while an attachment, a stored
 * draft or an import still refers to their uri.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.core.assembly.knownTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext

class ChatViewModel(
    scope: CoroutineScope,
    settingsState: StateFlow<*>,
    modelState: StateFlow<*>,
    taskActions: TaskActions,
    private val store: ConversationStore,
    busyState: StateFlow<Boolean> = MutableStateFlow(false),
    prepareInput: (String) -> String = { it },
    listeningState: StateFlow<Boolean> = MutableStateFlow(false),
    speechState: StateFlow<*> = MutableStateFlow(null),
    onSpeech: (String) -> Unit = {},
    extraState: StateFlow<*>? = null,
    canControlDevice: () -> Boolean = { false },
    pinnedPageState: StateFlow<*> = MutableStateFlow(null),
    abilityState: StateFlow<List<*>> = MutableStateFlow(emptyList<Any>()),
    onAbility: (String) -> Unit = {},
    onCapability: (String) -> Unit = {},
    toolState: StateFlow<Map<*, *>> = MutableStateFlow(emptyMap<Any, Any>()),
    learningActions: LearningActions? = null,
    learningItems: StateFlow<List<*>> = MutableStateFlow(emptyList<Any>()),
    learningActive: StateFlow<Boolean> = MutableStateFlow(false),
    learningHistory: StateFlow<List<*>> = MutableStateFlow(emptyList<Any>()),
    runWithTwoArgs: suspend (String, String) -> Unit = { _, _ -> },
    runWithOneArg: suspend (String) -> Unit = {},
    toolLabels: ToolLabels = ToolLabels(knownTools()),
    firstListState: StateFlow<List<*>> = MutableStateFlow(emptyList<Any>()),
    secondListState: StateFlow<List<*>> = MutableStateFlow(emptyList<Any>()),
    thirdListState: StateFlow<List<*>> = MutableStateFlow(emptyList<Any>()),
    enabledSetState: StateFlow<Set<*>> = MutableStateFlow(emptySet<Any>()),
    openAction: () -> Unit = {},
    deleteImpact: (String) -> DeleteImpact = { DeleteImpact(false, 0) },
    deleteAction: suspend (String) -> Unit = {},
    pageState: StateFlow<*> = MutableStateFlow(null),
    pageClosed: () -> Unit = {},
    workspace: BranchWorkspace? = null,
    mapMessages: (String) -> String = { it },
    private val sharedDrafts: SharedDraftStore? = null,
    mapTitle: (String) -> String = { it },
    ioContext: CoroutineContext = Dispatchers.IO,
    hasOverlay: () -> Boolean = { false },
    openOverlay: () -> Unit = {},
) {
    // Set to true by `draftConversation` and `keepDraft`, whenever draft state is edited or
    // stored.
    private var draftStateChanged = false

    /** 给 UI 用的已保留网页页。 */
    val keptPage: StateFlow<KeptPage>

    private val closeKept: () -> Unit

    // Writable backing for `ui`; it holds the open conversation's id, input, attachments and
    // shared draft.
    private val _ui: MutableStateFlow<ChatUi>

    /** UI 观察的只读聊天状态。 */
    val ui: StateFlow<ChatUi>

    /** UI 观察的跳转状态。 */
    val jump: StateFlow<ChatJump>

    // Maps a copied file's uri to the callback that releases it. Its keys are pruned together with
    // `librarySources` in `releaseUnusedLibraryCopies`.
    private val libraryCopies = mutableMapOf<String, () -> Unit>()
    private val librarySources = mutableMapOf<String, LibraryFileHandle>()
    // Only the keys matter here: any uri listed counts as in use and is never released.
    private val libraryImports = mutableMapOf<String, Int>()
    // Ids in this set are ignored by `updateDraft`, so late edits cannot revive a deleted
    // conversation's draft.
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())

    /** 关闭保留的网页页面。 */
    fun closeKeptPage() = closeKept()

    // 各对话保留的草稿：切走时存、切回时恢复，输了一半的话不会丢
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())

    // 释放不再被当前附件、草稿附件或导入引用的 library 文件副本
    private fun releaseUnusedLibraryCopies() {
        // Example: copies {a, b, c}, current attachments [a], imports {c}, no stored drafts; only
        // b is released.
        val keep = _ui.value.attachments.map { it.uri }.toSet() +
            drafts.value.values.flatMap { draft -> draft.attachments.map { it.uri } }.toSet() +
            libraryImports.keys
        (libraryCopies.keys - keep).forEach {
            librarySources.remove(it)
            // Entries are removed before release runs, and `runCatching` swallows a failure, so
            // one bad release neither repeats nor stops the rest of the loop.
            libraryCopies.remove(it)?.let { release -> runCatching { release() } }
        }
    }

    val draftConversations: StateFlow<List<ConversationSummary>>

    /** 把还不在历史列表里的草稿会话放到历史列表前面。 */
    fun withDrafts(history: List<ConversationSummary>): List<ConversationSummary> {
        // A draft whose id is already in history is dropped, so each conversation is listed once
        // and the history entry wins.
        val drafts = draftConversations.value.filterNot { draft -> history.any { it.id == draft.id } }
        // 草稿会话也要带重命名和钉住信息，否则一跳转就丢了
        val drafted = drafts.map { draft ->
            draft.copy(
                title = store.title(draft.id) ?: draft.title,
                pinnedAt = store.pinnedAt(draft.id),
                pageOrigin = store.pageOrigin(draft.id),
                branchOrigin = store.branchOrigin(draft.id),
            )
        }
        return drafted + history
    }

    // 返回当前会话 id，没有会话就先新建一个并设为当前
    private fun draftConversation(): String {
        draftStateChanged = true
        // Typing into an empty screen creates a conversation here. It is stored in `_ui` and
        // marked current before any draft is written under its id.
        return _ui.value.conversationId ?: store.newConversation().also { id ->
            _ui.update { it.copy(conversationId = id) }
            markCurrent(CurrentChat.Open(id))
        }
    }

    /** 更新输入框草稿。 */
    fun input(text: String) {
        // An unchanged text returns before a conversation can be created or the shared draft
        // rewritten.
        if (text == _ui.value.input) return
        val conversationId = draftConversation()
        val current = _ui.value.sharedDraft
        // Example: deleting all text from a shared draft that has no image gives null, so the
        // store entry is cleared and `sharedDraft` becomes null.
        val next = current?.copy(text = text)?.takeIf { it.text.isNotBlank() || it.image != null }
        if (current != null) {
            if (next == null) sharedDrafts?.clear(conversationId) else sharedDrafts?.save(next)
        }
        _ui.update { it.copy(input = text, sharedDraft = next) }
    }

    private fun keepDraft() {
        draftStateChanged = true
        val ui = _ui.value
        // Without a conversation there is nothing to key the draft by, but `draftStateChanged` has
        // already been set.
        val conversationId = ui.conversationId ?: return
        val shared = ui.sharedDraft?.copy(text = ui.input)?.takeIf { it.text.isNotBlank() || it.image != null }
        if (ui.sharedDraft != null) {
            if (shared == null) sharedDrafts?.clear(conversationId) else sharedDrafts?.save(shared)
        }
        val draft = draft(ui).copy(
            shared = shared,
        )
        // An empty draft removes any older entry instead of being stored.
        drafts.update { saved -> if (draft.hasContent) saved + (conversationId to draft) else saved - conversationId }
    }

    private fun restoreDraft(ui: ChatUi): ChatUi {
        val conversationId = ui.conversationId ?: return ui
        val draft = drafts.value[conversationId] ?: return ui
        // The entry is removed as it is applied, so the draft now lives only in the returned UI
        // state.
        drafts.update { it - conversationId }
        return draft.applyTo(ui)
    }

    // 改任一会话的草稿态：当前会话动 UI，别的会话直接改存好的草稿。
    // 已删除会话不接受草稿写入
    private fun updateDraft(id: String, change: (ComposerDraft) -> ComposerDraft) {
        if (id in _deleted.value) return
        if (_ui.value.conversationId == id) {
            // For the open conversation the draft is rebuilt from `_ui`, changed, and written
            // back.
            _ui.update { change(draft(it)).applyTo(it) }
        } else {
            drafts.update { saved ->
                val next = change(saved[id] ?: ComposerDraft())
                if (next.hasContent) saved + (id to next) else saved - id
            }
        }
    }

    // 首项为当前会话 id（没有则为空串），之后依次是各会话 id 与其草稿文本
    internal fun saveDraftTexts(): List<String> {
        val ui = _ui.value
        // The current conversation's live input replaces any stored draft for the same id.
        val texts = drafts.value.mapValues { it.value.input } +
            listOfNotNull(ui.conversationId?.let { it to ui.input }).toMap()
        // Example: current "c1" with input "hi" and stored {"c2": "yo"} gives ["c1", "c2", "yo",
        // "c1", "hi"]. With no current conversation the first item is "".
        return listOf(ui.conversationId ?: "") + texts.flatMap { (id, text) -> listOf(id, text) }
    }
}
