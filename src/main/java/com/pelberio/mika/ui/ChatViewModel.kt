/*
 * Holds the chat screen's state and exposes it as read-only StateFlows. Each private or internal
 * MutableStateFlow pairs with a public view made by asStateFlow, so the screen can watch values it
 * cannot write. The engine's live values and actions all come in through the constructor. Plain
 * maps, sets and counters track per-conversation work next to the flows.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchOrigin
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.DeleteBatch
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.RetryAttachmentResult
import com.pelberio.mika.chat.RetryAttachmentStatus
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.Conversation
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.QueuedFollowUp
import com.pelberio.mika.task.QueuedSource
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskGate
import com.pelberio.mika.task.unconsumed
import com.pelberio.mika.i18n.trPlural
import java.net.URI
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The bridge between the task engine and the chat screen. Everything it exposes to the screen is a
 * `StateFlow`; the engine, stores and callbacks it works with are handed in by the caller.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    /** How messages and past conversations are remembered on this device. */
    internal val store: ConversationStore,
    private val serviceBusy: StateFlow<Boolean>,
    internal val appLabel: (String) -> String,
    private val screenOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String?>,
    private val liveRunId: (String) -> String?,
    private val endedRunIds: StateFlow<Map<String, String?>>?,
    private val parallelFlag: () -> Boolean,
    internal val shownTask: StateFlow<Pair<String, TaskState>?>,
    val activeConversations: StateFlow<List<String>>,
    private val runGoal: (String) -> String?,
    private val runState: (String) -> StateFlow<TaskState>?,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
    internal val learning: LearningActions,
    private val memoryItems: StateFlow<List<MemoryItem>>,
    private val sandboxReady: StateFlow<Boolean>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    internal val importAttachments: suspend (String, List<String>) -> ImportResult,
    private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>,
    internal val toolLabels: ToolLabels = ToolLabels(knownTools()),
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val followUps: StateFlow<List<QueuedFollowUp>>,
    private val summarizing: StateFlow<Set<String>>,
    private val clock: () -> Long = System::currentTimeMillis,
    private val deletionImpact: (String) -> DeleteImpact,
    internal val removeConversation: suspend (String) -> Unit,
    val keptPage: StateFlow<KeptPage?>,
    private val closeKept: () -> Unit,
    internal val branchWorkspace: BranchWorkspace,
    internal val branchTitle: (String) -> String?,
    internal val sharedDrafts: SharedDraftStore,
    private val sharedDraftUri: (String) -> String?,
    private val io: CoroutineContext = Dispatchers.IO,
    private val teaching: () -> Boolean,
    private val onTeachingBlocked: () -> Unit,
) {

    /** A live exchange held off screen while its conversation is not the one shown. */
    internal class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )

    // Plain vars like this one change without emitting anything, so the screen only learns of them
    // when some code copies their effect into a flow.
    private var draftStateChanged = false
    private var jumpSerial = 0L
    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    // Parked carries fields with the same names, so each held-off exchange keeps its own pair of
    // these flags separate from the shown conversation's.
    private var pipClosed = false
    private var screenSeen = false
    internal var sharedDraftSerial = 0L

    // Internal, so other code in the module can write here, while the screen only reads it through
    // ui below.
    internal val _ui = MutableStateFlow(ChatUi())
    // asStateFlow wraps _ui without copying it, so every update to _ui shows up here at once.
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    // Starts as null, which means no jump is waiting.
    private val _jump = MutableStateFlow<ChatJump?>(null)
    val jump: StateFlow<ChatJump?> = _jump.asStateFlow()

    // Keyed by String with one ComposerDraft each; it starts empty, so no key has a draft until
    // one is added.
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())

    // These three maps share String keys and are plain maps, not flows, so changing them does not
    // notify the screen.
    private val libraryCopies = mutableMapOf<String, () -> Unit>()
    private val librarySources = mutableMapOf<String, LibraryFileHandle>()
    internal val libraryImports = mutableMapOf<String, Int>()

    val draftConversations: StateFlow<List<ConversationSummary>> =
        combine(drafts, _ui) { saved, ui -> com.pelberio.mika.ui.draftConversations(saved, ui) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Only deleted is seen from outside; the deleting set below is a plain set that the screen
    // never observes.
    internal val _deleted = MutableStateFlow<Set<String>>(emptySet())
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    /** Conversations whose removal is in progress. */
    internal val deleting = mutableSetOf<String>()

    // Null until a branch copy has a result to show.
    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)
    val branchCopy: StateFlow<BranchCopyResult?> = _branchCopy.asStateFlow()

    val otherRunning: StateFlow<List<String>> =
        combine(activeConversations, _ui) { active, ui -> active.filter { it != ui.conversationId } }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Parked exchanges and their Jobs sit in two maps, so adding or removing one entry does not
    // change the other map.
    internal val parked = mutableMapOf<String, Parked>()
    internal val parkedJobs = mutableMapOf<String, Job>()

    // Both start at their defaults, off and zero, when the model is built.
    private var parallelOn = false
    private var liveIndex = -1

    // A plain list of SteerNote values kept apart from the steers flow the constructor gets, so
    // adding to it emits nothing.
    private val held = mutableListOf<SteerNote>()

    // Internal for writing within the module and exposed read-only as deleteBatch, like the other
    // flows here.
    internal val _deleteBatch = MutableStateFlow<DeleteBatch?>(null)
    val deleteBatch: StateFlow<DeleteBatch?> = _deleteBatch.asStateFlow()

    /*
     * Keeps the composer state of a chat screen per conversation. The open conversation's draft lives
     * in `_ui`, and drafts of other conversations sit in `drafts` keyed by id. `keepDraft` stores the
     * current one, and `restoreDraft` moves a stored one back and drops it from the map, so each draft
     * has exactly one home. Shared drafts are mirrored into `sharedDrafts` and cleared once they hold
     * neither text nor an image. Library file copies stay alive only while an attachment, a stored
     * draft or an import still refers to their uri.
     */
    /** 关闭保留的网页页面。 */
    fun closeKeptPage() = closeKept()

    // 释放不再被当前附件、草稿附件或导入引用的 library 文件副本
    internal fun releaseUnusedLibraryCopies() {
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
        val draft = ui.draft().copy(
            sharedDraft = shared,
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
    internal fun updateDraft(id: String, change: (ComposerDraft) -> ComposerDraft) {
        if (id in _deleted.value) return
        if (_ui.value.conversationId == id) {
            // For the open conversation the draft is rebuilt from `_ui`, changed, and written
            // back.
            _ui.update { change(it.draft()).applyTo(it) }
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

    /*
     * Holds the chat screen's state in one flow and tracks which exchange has a live run. When the
     * open conversation changes while its run is still active, the live exchange is parked with its
     * screen flags, and a coroutine watches that conversation's run state to drop the entry once the
     * state turns null. Activity and steer updates are merged into the live exchange through atomic
     * updates on the flow. Memory notes are attached by run id and undone through the learning
     * actions. The parallel flag is re-read only while nothing runs.
     */

    /** [saved] holds the open conversation's id first, then id/text pairs of drafts.
     * Applied only once. */
    internal fun restoreDraftTexts(saved: List<String>) {
        if (draftStateChanged || saved.isEmpty()) return
        draftStateChanged = true
        /**
         * For ["c1", "c2", "hi", "c3"], dropping the first id leaves the pairs [c2, hi] and [c3];
         * the one-item chunk is filtered out, so only c2 gets the text "hi".
         */
        saved.drop(1).chunked(2).filter { it.size == 2 }.forEach { (id, text) ->
            updateDraft(id) { it.copy(input = text) }
        }
        /**
         * An empty first entry means no conversation was open, and a saved id never replaces one
         * that is already open.
         */
        saved.first().ifEmpty { null }?.let { id ->
            if (_ui.value.conversationId == null) {
                _ui.value = restoreDraft(_ui.value.copy(
                    conversationId = id, exchanges = saved(id)))
                markCurrent(CurrentChat.Open(id))
            }
        }
    }

    /** Keeps the live exchange aside while its run is still going, and follows that run. */
    private fun parkLive() {
        val ui = _ui.value
        val id = ui.conversationId ?: return
        val live = ui.exchanges.getOrNull(liveIndex) ?: return
        if (!active(live.status)) return
        // Parks only when the conversation is listed as active or a start is still pending.
        if (id !in activeConversations.value && pendingStart?.isActive != true) return
        parked[id] = Parked(live, screenSeen, pipClosed)
        // Cancels any earlier watcher so that only one coroutine can clear this entry.
        parkedJobs.remove(id)?.cancel()
        // Without a run-state flow, the exchange stays parked and nothing watches it.
        val flow = runState(id) ?: return
        parkedJobs[id] = scope.launch {
            // Folds each state into the parked exchange and drops the entry once the run ends.
            flow.collect(ParkLiveCollector(this@ChatViewModel, id))
        }
    }

    /**
     * Cancels the watcher before taking the entry, so it cannot clear the entry after it is
     * returned; returns null if nothing was parked.
     */
    private fun unpark(id: String): Parked? {
        parkedJobs.remove(id)?.cancel()
        return parked.remove(id)
    }

    /** The flag is re-read only while nothing runs, so it never changes under a run. */
    private fun parallel(): Boolean {
        // Unlike refreshParallel, this also waits until no other conversation is active.
        if (liveIndex < 0 && activeConversations.value.isEmpty()) {
            parallelOn = parallelFlag()
        }
        return parallelOn
    }

    private fun refreshParallel() {
        if (liveIndex < 0) {
            parallelOn = parallelFlag()
        }
    }

    private fun sharedAttachments(draft: SharedDraft): List<PendingAttachment> {
        val image = draft.image
        val attachment = image?.let {
            // A throwing call, a null URI or an empty URI all produce no attachment, so the list
            // holds zero or one item.
            runCatching { sharedDraftUri(it.fileName) }.getOrNull()?.ifEmpty { null }
                ?.let { uri -> PendingAttachment(uri, image.name, image.size, true) }
        }
        return listOfNotNull(attachment)
    }

    private fun withSummarizing(ex: Exchange, set: Set<String> = summarizing.value): Exchange {
        // Only cancelled exchanges carry the summarizing flag; all others come back unchanged.
        val st = ex.status as? ExchangeStatus.Cancelled ?: return ex
        val runId = ex.runId
        val on = st.summary == null && runId != null && runId in set
        // Returns the same instance when the flag already matches, which avoids a needless copy.
        return if (st.summarizing == on) ex else ex.copy(status = st.copy(summarizing = on))
    }

    private fun onActivities(list: List<RunEvent.Activity>) {
        if (liveIndex < 0) return
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            // liveIndex can be stale after the exchanges change, so it is checked against the
            // current list.
            if (liveIndex in exchanges.indices) {
                val ex = exchanges[liveIndex].copy(activities = list)
                // Rows are built from the copy that already holds the new activities, which keeps
                // rows and actions in step with the list.
                exchanges[liveIndex] = ex.copy(
                    steps = rows(ex, toolLabels::label, appLabel),
                    actions = actionsOf(list, appLabel, toolLabels::label)
                )
            }
            ui.copy(exchanges = exchanges)
        }
    }

    /** Updates steer notes already shown and adds new ones to the live exchange. */
    private fun onSteers(list: List<SteerNote>) {
        val byId = list.associateBy { it.id }
        _ui.update { ui ->
            val shown = ui.exchanges.flatMap { ex -> ex.steers.map { it.id } }.toSet()
            val added = list.filter { it.id !in shown }
            ui.copy(exchanges = ui.exchanges.mapIndexed { i, ex ->
                val updated = if (ex.steers.none { it.id in byId }) ex else ex.copy(
                    steers = ex.steers.map { n ->
                        byId[n.id]?.let {
                            // A null interrupted or finished value from the update keeps the value
                            // that was already shown.
                            n.copy(
                                state = it.state,
                                interrupted = it.interrupted ?: n.interrupted,
                                finished = it.finished ?: n.finished
                            )
                        } ?: n
                    }
                )
                // New notes are appended only to the live exchange while its status is active;
                // otherwise they are not added in this update.
                if (i == liveIndex && added.isNotEmpty() && active(ex.status)) {
                    updated.copy(steers = updated.steers + added)
                } else {
                    updated
                }
            })
        }
    }

    /**
     * Without parallel mode this is always true; with it, it is true only when the shown task
     * belongs to the open conversation.
     */
    private fun ownTask(): Boolean =
        !parallel() || shownTask.value?.first == _ui.value.conversationId

    private fun withNotes(ex: Exchange, notes: Map<String, RunNotes>): Exchange {
        // An exchange with no run id, or with no notes for that run, is returned unchanged.
        val n = ex.runId?.let { notes[it] } ?: return ex
        return ex.copy(memoryNotes = n.memoryNotes, usedMemory = n.usedMemory, skillNotes = n.skillNotes)
    }

    fun noteText(note: MemoryNote): String =
        note.text(memoryItems.value.firstOrNull { it.id == note.memoryId })

    /** Removes the note when the undo succeeds; otherwise only drops its undo token. */
    fun undoNote(runId: String, note: MemoryNote) {
        // A note without an undo token cannot be undone, so nothing happens.
        val token = note.undoToken ?: return
        scope.launch {
            // When there are no learning actions, this counts as a failed undo.
            val ok = learning?.undo(token) ?: false
            editNotes(runId) { ex ->
                ex.copy(memoryNotes = if (ok) {
                    ex.memoryNotes - note
                } else {
                    // On failure the token is cleared, so the same undo is not offered again.
                    ex.memoryNotes.map { if (it == note) it.copy(undoToken = null) else it }
                })
            }
        }
    }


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


    internal fun onSharedFiles(files: List<SharedFile>) {
        // Shared files only attach to the exchange that is streaming. The bounds check below
        // protects against an exchange list that shrank.
        if (liveIndex < 0) return
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            if (liveIndex in exchanges.indices) {
                exchanges[liveIndex] = exchanges[liveIndex].copy(files = files)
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
                draft.copy(attachments = attachments, rejected = emptyList(), overLimit = dropped)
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
        val draft = currentUi?.draft() ?: drafts.value[ownerId] ?: ComposerDraft()
        // A hidden conversation whose turn is still active is refused, as is any draft mid-import.
        return draft.takeIf { !it.importing && (currentUi != null || !activeConversations.value.contains(ownerId)) }
    }


    /*
     * Holds one chat screen's composer state: a ChatUi StateFlow, per-conversation drafts, and
     * bookkeeping for attachments copied from a file library. Library files can go through
     * planLibraryAttachments and then addLibraryAttachments, or be added singly with
     * addLibraryAttachment. Each kept copy's release callback and source handle are recorded under its
     * attachment URI, so later adds can detect repeats. removeAttachment also calls
     * releaseUnusedLibraryCopies, and clears or rewrites the stored shared draft when the removed URI
     * is its image. Screen-open and pip flags decide what gated lets the picture-in-picture view show.
     */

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
        _ui.update { it.copy(rejectedAttachments = emptyList(), overLimit = 0) }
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
        if (!screenSeen) p.copy(open = false, expanded = false, closed = false)
        else if (pipClosed) p.copy(expanded = false, closed = true)
        else p.copy(closed = false)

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

    /*
     * Turns composer input into task actions: send picks, from the composer mode and follow-up mode,
     * whether text starts a task, is queued, steers the running task or answers a prompt. All screen
     * state sits in one MutableStateFlow of ChatUi, changed only through update. begin appends the
     * live exchange and records its position in liveIndex, which steer later writes into. When the
     * service is busy and tasks are not parallel, begin defers the start in pendingStart and steer
     * parks notes in held until that start runs. Sends with attachments import media in a coroutine,
     * count in-flight imports per uri, and undo that count in a finally block.
     */

    // Returns false when teaching, when an import is running or when sendQuoted refuses. For
    // example, Busy with Queue mode and attachments present makes importAttachments true, so the
    // input and shared draft are left as they are here.
    fun send(text: String, check: Prerequisites.Check): Boolean {
        if (teaching()) {
            onTeachingBlocked()
            return false
        }
        refreshParallel()
        var snapshot = _ui.value
        if (snapshot.importing) return false
        val queuingWithAttachment = snapshot.composer != ComposerMode.Idle &&
            snapshot.followUpMode == FollowUpMode.Queue
        val importAttachments = snapshot.attachments.isNotEmpty() &&
            (snapshot.composer == ComposerMode.Idle || queuingWithAttachment)
        val sent = sendQuoted(text.trim(), snapshot, check)
        // Input and draft are cleared only on the text-only path, because the attachment path
        // finishes later in a coroutine.
        if (sent && !importAttachments) {
            val shared = snapshot.sharedDraft
            if (shared != null) {
                if (shared.image == null) {
                    discardSharedDraft(shared)
                } else {
                    // The shared image is kept but its text is blanked. The change is saved and
                    // applied only if the draft was not replaced meanwhile.
                    val remove = shared.copy(text = "")
                    sharedDrafts?.save(remove)
                    _ui.update { current ->
                        if (current.sharedDraft != shared) current
                        else current.copy(sharedDraft = remove)
                    }
                }
            }
            // Input is cleared only if it still equals the untrimmed text passed in, so anything
            // typed after the call survives.
            _ui.update { current ->
                current.copy(input = if (current.input == text) "" else current.input, quote = null)
            }
        }
        return sent
    }

    private fun sendQuoted(words: String, snapshot: ChatUi, check: Prerequisites.Check): Boolean {
        val queuingWithAttachment = snapshot.composer != ComposerMode.Idle &&
            snapshot.followUpMode == FollowUpMode.Queue
        // The attachment branch comes before the empty check, so attachments can be sent with no
        // words.
        if ((snapshot.composer == ComposerMode.Idle || queuingWithAttachment) &&
            snapshot.attachments.isNotEmpty()
        ) {
            return sendWithAttachments(
                QuoteMessage.compose(snapshot.quote, words), snapshot.attachments, check,
            )
        }
        if (words.isEmpty()) return false
        val text = QuoteMessage.compose(snapshot.quote, words)
        when (snapshot.composer) {
            ComposerMode.Idle -> {
                if (!check.canStartTask) {
                    _ui.update { current -> current.copy(blocked = check.blockers) }
                    return false
                }
                // Without a current conversation, the store creates a new one.
                val id = snapshot.conversationId ?: store.newConversation()
                begin(text, id)
            }
            ComposerMode.Busy -> {
                // This reads the live followUpMode rather than the snapshot.
                return if (_ui.value.followUpMode == FollowUpMode.Queue) {
                    enqueue(text, check)
                } else {
                    steer(text, check)
                }
            }
            // In parallel mode the answer reaches the conversation only while it is listed as
            // active. Either way the method returns true.
            ComposerMode.Answer -> {
                if (!parallel()) {
                    actions.answer(text)
                } else {
                    // The entry may be gone if the user closed this task's chat just now.
                    val id = _ui.value.conversationId
                    if (id != null && activeConversations.value.contains(id)) {
                        actions.answerIn(id, text)
                    }
                }
            }
        }
        return true
    }

    // Returns true as soon as the import is launched. Later failures show up only as error and
    // importing in ui.
    private fun sendWithAttachments(
        text: String,
        items: List<PendingAttachment>,
        check: Prerequisites.Check,
    ): Boolean {
        if (!check.canStartTask) {
            _ui.update { current -> current.copy(blocked = check.blockers) }
            return false
        }
        // The id, the draft and the serial are captured before launching, so later state changes
        // do not affect this send.
        val id = draftConversation()
        val submitted = _ui.value.draft()
        val serialBefore = sharedDraftSerial
        val importingImage = submitted.sharedDraft?.image?.fileName
        sharedDrafts?.setImporting(importingImage, true)
        // Count the imports in flight for each attached uri.
        val importedUris = items.map { it.uri }.distinct()
        importedUris.forEach { uri -> libraryImports[uri] = (libraryImports[uri] ?: 0) + 1 }
        updateDraft(id) { it.copy(importing = true, rejected = emptyList()) }
        scope.launch {
            SendWithAttachmentsLambda(items, this@ChatViewModel, id, importingImage, importedUris, text, serialBefore, submitted, check)()
            refreshParallel()
        }
        return true
    }

    // The new exchange is appended as Working and live, and liveIndex takes the list size before
    // the append. Queued items with the same text are dropped. The follow-up mode becomes Queue
    // only when attachments are carried over.
    internal fun begin(text: String, id: String, clearDraftAttachments: Boolean = true) {
        lingerJob?.cancel()
        if (clearDraftAttachments) discardSharedDraft()
        markCurrent(CurrentChat.Open(id))
        screenSeen = false
        pipClosed = false
        _ui.update { current ->
            liveIndex = current.exchanges.size
            val moving = if (clearDraftAttachments) emptyList() else current.attachments
            current.copy(
                conversationId = id,
                exchanges = current.exchanges + Exchange(
                    goal = text,
                    steps = emptyList(),
                    status = ExchangeStatus.Working,
                    live = true,
                    startedAt = clock(),
                ),
                blocked = null,
                pip = gated(PipUi(visible = true)),
                composer = ComposerMode.Busy,
                followUpMode = if (moving.isEmpty()) FollowUpMode.Steer else FollowUpMode.Queue,
                queued = current.queued.filterNot { it.text == text },
                attachments = moving,
            )
        }
        // In this case the note goes into the exchange at liveIndex, which was just set above.
        if (serviceBusy.value && !parallel()) {
            // The previous task is still running: show a waiting note and start once it is done.
            _ui.update { current ->
                val exchanges = current.exchanges.toMutableList()
                exchanges[liveIndex] = exchanges[liveIndex].copy(
                    notice = tr(R.string.chat_wait_previous_task),
                )
                current.copy(exchanges = exchanges)
            }
            pendingStart = scope.launch {
                // Suspends until serviceBusy emits false. It then starts the task and sends the
                // held steers in the order they were added.
                serviceBusy.first { !it }
                pendingStart = null
                actions.start(text, id)
                // The list is copied before clearing, so steers added after this point are not
                // sent.
                val notes = held.toList()
                held.clear()
                notes.forEach { note -> actions.steer(id, note.id, note.text) }
            }
        } else {
            actions.start(text, id)
        }
    }

    // The note is added to the live exchange as Pending before it is sent, so it shows at once.
    private fun steer(text: String, check: Prerequisites.Check): Boolean {
        val id = _ui.value.conversationId ?: return false
        if (liveIndex !in _ui.value.exchanges.indices) return false
        if (!check.canStartTask) {
            _ui.update { current -> current.copy(blocked = check.blockers) }
            return false
        }
        val note = SteerNote(
            id = UUID.randomUUID().toString(),
            text = text,
            state = SteerState.Pending,
        )
        _ui.update { current ->
            val exchanges = current.exchanges.toMutableList()
            val live = exchanges[liveIndex]
            exchanges[liveIndex] = live.copy(steers = live.steers + note)
            current.copy(exchanges = exchanges)
        }
        // While the start is still pending, hold the steer; begin() sends it after the start.
        if (pendingStart?.isActive == true) {
            held.add(note)
        } else {
            actions.steer(id, note.id, text)
        }
        return true
    }

    // Switching to Steer removes the shared image and all attachments. Setting the current mode
    // again leaves state unchanged, but releaseUnusedLibraryCopies still runs.
    fun setFollowUpMode(mode: FollowUpMode) {
        if (mode == FollowUpMode.Steer) {
            _ui.value.sharedDraft
                ?.takeIf { it.image != null }
                ?.let(::clearSharedImage)
        }
        _ui.update { current ->
            if (current.followUpMode == mode) return@update current
            current.copy(
                followUpMode = mode,
                attachments = if (mode == FollowUpMode.Steer) emptyList() else current.attachments,
            )
        }
        releaseUnusedLibraryCopies()
    }

    /** Queues a follow-up for the current conversation. */
    internal fun enqueue(text: String, check: Prerequisites.Check): Boolean {
        // Only the generated id and the text reach enqueueFollowUp. The last argument is true when
        // no deferred start is active.
        val id = _ui.value.conversationId ?: return false
        if (!check.canStartTask) {
            _ui.update { current -> current.copy(blocked = check.blockers) }
            return false
        }
        val followUp = QueuedFollowUp(
            id = UUID.randomUUID().toString(),
            conversationId = id,
            text = text,
            createdAtMs = clock(),
            source = QueuedSource.Explicit,
        )
        // Held while the start is still pending — see steer().
        return actions.enqueueFollowUp(id, followUp.id, text, pendingStart?.isActive != true)
    }

    /** Replays the waiting queue of the current conversation. */
    fun startQueued() {
        // Does nothing when there is no current conversation.
        val id = _ui.value.conversationId ?: return
        actions.drainFollowUps(id)
    }


    /*
     * Connects a chat screen to a task runtime, keeping one observable ChatUi whose exchanges mirror
     * the stored turns of the open conversation plus at most one live exchange at liveIndex. Runtime
     * state arrives through onShown and, when following a run, is replayed into that live exchange;
     * user actions on queued follow-ups and steers go to TaskActions first and change the UI only when
     * accepted. switchTo, openPersonalTask and refresh reset liveIndex, rebuild exchanges from the
     * store and call follow when the conversation's run is active. In parallel mode, leaving a
     * conversation parks its live exchange and returning unparks it into follow.
     */

    // ---- -----------------------オペレーション---------------------- ----

    fun cancelQueued(id: String): Boolean {
        // The queue entry is removed locally only after the runtime confirms the cancel, so a
        // refused cancel leaves the list unchanged.
        val conversationId = _ui.value.conversationId ?: return false
        if (!actions.cancelFollowUp(conversationId, id)) return false
        _ui.update { it.copy(queued = it.queued.filterNot { q -> q.id == id }) }
        return true
    }

    /** Moves a queued follow-up back into an empty composer; returns its text. */
    fun editQueued(id: String): String? {
        val ui = _ui.value
        // Only an empty composer is filled, so a draft, quote, attachment or import in progress is
        // never overwritten; otherwise the result is null.
        if (ui.input.isBlank() && ui.quote == null && ui.attachments.isEmpty() && !ui.importing) {
            val item = ui.queued.firstOrNull { it.id == id } ?: return null
            if (!editableSteer(item.text)) return null
            // Cancelling comes before the composer is filled, so the text is never both queued and
            // in the draft; a refused cancel leaves the composer untouched.
            if (!cancelQueued(id)) return null
            val parsed = QuoteMessage.parse(item.text)
            _ui.update { it.copy(input = parsed.words, quote = parsed.quote) }
            return parsed.words
        }
        return null
    }

    /** Withdraws a local steer of the live exchange that has not been consumed yet. */
    fun withdrawSteer(messageId: String): Boolean {
        val ui = _ui.value
        val id = ui.conversationId ?: return false
        // Only steers of the live exchange qualify; with liveIndex at -1, getOrNull yields null
        // and the call returns false.
        val note = ui.exchanges.getOrNull(liveIndex)?.steers
            ?.firstOrNull { it.id == messageId } ?: return false
        // Steers already consumed by the run, or coming from elsewhere, cannot be withdrawn.
        if (!note.state.unconsumed || note.remote) return false
        // A steer still held locally only needs dropping; the runtime is asked only when nothing
        // was removed from held.
        if (!held.removeAll { it.id == messageId } && !actions.withdrawSteer(id, messageId)) {
            return false
        }
        // The steer stays visible with state Withdrawn rather than disappearing, matched by id
        // across all exchanges.
        _ui.update { now ->
            now.copy(exchanges = now.exchanges.map { ex ->
                ex.copy(steers = ex.steers.map {
                    if (it.id == messageId) it.copy(state = SteerState.Withdrawn) else it
                })
            })
        }
        return true
    }

    /** Withdraws a steer and moves its text back into an empty composer; returns its text. */
    fun editSteer(messageId: String): String? {
        val ui = _ui.value
        if (ui.input.isBlank() && ui.quote == null && ui.attachments.isEmpty() && !ui.importing) {
            val note = ui.exchanges.getOrNull(liveIndex)?.steers
                ?.firstOrNull { it.id == messageId } ?: return null
            // editableSteer is checked first, so a steer whose text cannot go back into the
            // composer is never withdrawn.
            if (editableSteer(note.text) && withdrawSteer(messageId)) {
                val parsed = QuoteMessage.parse(note.text)
                _ui.update { it.copy(input = parsed.words, quote = parsed.quote) }
                return parsed.words
            }
            return null
        }
        return null
    }

    /**
     * State of the shown task. With no chat open, an active run opens its
     * conversation; a run of another conversation hands the display back to
     * the open one while that is still running.
     */
    internal fun onShown(conversationId: String, s: TaskState) {
        if (conversationId in _deleted.value) return
        val current = _ui.value.conversationId
        if (current == null) {
            // With no chat open, inactive states are ignored; only an active run opens its
            // conversation.
            if (!active(s)) return
            _ui.update { it.copy(conversationId = conversationId, exchanges = saved(conversationId)) }
        } else if (current != conversationId) {
            // State for another conversation never changes the display; if the open conversation's
            // live exchange is still active, the runtime is asked to show it again.
            val live = _ui.value.exchanges.getOrNull(liveIndex)
            if (live != null && live.status.active() && current in activeConversations.value) {
                if (pendingStart?.isActive != true) actions.show(current)
            }
            return
        }
        onState(s)
    }

    /**
     * Switches to another conversation. With parallel runs on, the draft is
     * kept and the live exchange parked; otherwise the conversation is opened.
     */
    fun switchTo(conversationId: String) {
        // parallel() is read only after refreshParallel, so the branch below uses the current
        // setting.
        refreshParallel()
        if (!parallel()) {
            openConversation(conversationId)
            return
        }
        if (conversationId == _ui.value.conversationId) {
            return
        }
        // The draft is saved and the linger job stopped before parkLive, so the parked exchange
        // and the draft belong to the conversation being left.
        cancelPendingSharedDraft()
        keepDraft()
        lingerJob?.cancel()

        if (conversationId != _ui.value.conversationId) {
            parkLive()
        }

        val past = saved(conversationId)
        // Reset because the rebuilt exchange list holds only stored turns; a stale index would
        // point at the wrong exchange.
        liveIndex = -1
        _ui.update { restoreDraft(it.rebuildForConversation(conversationId, past)) }

        markCurrent(CurrentChat.Open(conversationId))
        // Without an active run, any parked exchange is discarded and queued follow-ups are handed
        // to the runtime instead of following.
        if (conversationId !in activeConversations.value) {
            unpark(conversationId)
            actions.drainFollowUps(conversationId)
            return
        }
        follow(conversationId, unpark(conversationId))
    }

    /**
     * Opens a conversation from a fresh state, dropping any draft, and follows
     * its run if one is active.
     */
    fun openPersonalTask(conversationId: String) {
        refreshParallel()
        lingerJob?.cancel()
        // Unlike switchTo, the whole UI is replaced below, so the draft is dropped.
        if (conversationId != _ui.value.conversationId) parkLive()
        val past = saved(conversationId)
        liveIndex = -1
        // Start over for this conversation, with no takeover in progress.
        _ui.value = ChatUi(
            conversationId = conversationId,
            exchanges = past,
            takeoverStage = Takeover.Stage.None,
        )
        markCurrent(CurrentChat.Open(conversationId))

        // Any parked exchange for an inactive conversation is discarded.
        if (conversationId !in activeConversations.value) {
            unpark(conversationId)
            return
        }

        follow(conversationId, unpark(conversationId))
    }

    /**
     * Attaches the chat to the run of [conversationId]: appends a live exchange
     * (the parked one if given) when none is live, then replays the shown
     * task's state into it.
     */
    private fun follow(conversationId: String, p: Parked? = null) {
        // A live exchange already present is reused; only a missing one gets appended.
        val fresh = liveIndex < 0
        if (fresh) {
            val live = p?.exchange ?: Exchange(
                runGoal(conversationId) ?: "",
                emptyList(),
                ExchangeStatus.Working,
                true,
                startedAt = clock(),
            )
            screenSeen = p?.screenSeen ?: false
            pipClosed = p?.pipClosed ?: false
            _ui.update {
                // liveIndex takes the size before the append, so it points at the new exchange:
                // with three stored exchanges it becomes 3.
                liveIndex = it.exchanges.size
                it.copy(
                    exchanges = it.exchanges + live,
                    composer = ComposerMode.Busy,
                    pip = gated(PipUi(true)),
                    followUpMode = if (it.attachments.isNotEmpty()) FollowUpMode.Queue
                    else if (it.draft().hasContent) it.followUpMode
                    else FollowUpMode.Steer,
                    // The goal now shows as the live exchange.
                    queued = it.queued.filterNot { q -> q.text == live.goal },
                )
            }
        }
        actions.show(conversationId)
        // Replay happens only when the shown task is this conversation's; otherwise the show
        // request above must take effect first.
        val shown = shownTask.value?.takeIf { it.first == conversationId } ?: return
        // An already-live exchange is not overwritten with the state of a run that is no longer
        // active.
        if (!fresh && !active(shown.second)) return
        // screenSeen only ever flips to true here, never back.
        if (!screenSeen && screenOpen.value) screenSeen = true
        _ui.update { it.copy(takeoverStage = takeoverStage.value) }
        // Files, activities and steers are replayed before the task state, so onState sees them
        // already applied.
        onSharedFiles(sharedFiles.value)
        onActivities(activities.value)
        onSteers(steers.value)
        onState(shown.second)
    }

    /**
     * Re-syncs the open conversation from storage and follows its run while
     * that is active; otherwise drains its queued follow-ups.
     */
    fun refresh() {
        refreshParallel()
        val id = _ui.value.conversationId ?: return
        syncSaved(id)

        if (id !in activeConversations.value) {
            actions.drainFollowUps(id)
            return
        }

        // A start still in progress will attach to the run itself, so following here is skipped.
        if (pendingStart?.isActive == true) return
        // Parked exchanges are used only in parallel mode; otherwise follow builds a fresh live
        // exchange.
        follow(id, if (parallel()) unpark(id) else null)
    }

    /** Stored turns of a conversation as exchanges with their files and run notes; empty if unreadable. */
    private fun saved(conversationId: String): List<Exchange> = runCatching {
            // Any failure reading the store yields an empty history; each record's turn is merged
            // with its files and the current run notes snapshot.
            store.records(conversationId)
        }.getOrDefault(emptyList()).map { (turn, files) ->
            withSummarizing(
                withNotes(
                    fromTurn(turn).copy(files = files),
                    notes = runNotes.value,
                )
            )
        }

    /*
     * Keeps the chat screen's state in one MutableStateFlow and turns user commands into TaskActions
     * calls. Commands go to the single running task, or, with parallel tasks, to the task of the open
     * conversation. The fields liveIndex, pendingStart, held and pipClosed sit outside the flow but
     * must stay in step with the exchanges in it. Any code that reorders exchanges has to reset
     * liveIndex. A shared draft can be applied to the open chat, parked as a pending draft until
     * confirmed or cancelled, or saved into a new conversation. Opening a new conversation first parks
     * the live exchange and hands off any pending start.
     */

    /**
     * Merge the saved exchanges of the open conversation with the ones still tracked in memory.
     * A tracked card keeps its place and picks up the saved cancel summary and kept page; the
     * live exchange stays last.
     */
    internal fun syncSaved(conversationId: String) {
        // The saved exchanges are read once, outside the update lambda, so the lambda only merges
        // them.
        val fromDisk = saved(conversationId)
        _ui.update { ui ->
            if (ui.conversationId != conversationId) return@update ui
            // The current live card is held apart from matching and is always put back at the end.
            val current = ui.exchanges.getOrNull(liveIndex)
            // These are the other live cards, which saved entries can claim.
            val stillLive = ui.exchanges.filterIndexedTo(mutableListOf()) { index, ex ->
                ex.live && index != liveIndex
            }
            // Walk the saved entries newest first so each claims the latest matching card.
            val upgraded = fromDisk.asReversed().map { saved ->
                val match = stillLive.lastOrNull {
                    // When the saved entry has a runId, only the run id is compared. Otherwise
                    // only cards without a runId that have the same goal can match.
                    if (saved.runId != null) it.runId == saved.runId
                    else it.runId == null && it.goal == saved.goal
                } ?: return@map saved
                // Removing the claimed card means each card is matched once. Example: saved
                // A(run1), B(run2) and tracked cards run2 and run2: B claims the later run2 card,
                // A keeps its saved form, and the earlier run2 card stays unmatched.
                stillLive.remove(match)
                var e = match
                // The saved cancel summary replaces the card's status only when both are cancelled
                // and the summary exists. Otherwise the in-memory status wins.
                if (match.status is ExchangeStatus.Cancelled &&
                    saved.status is ExchangeStatus.Cancelled &&
                    saved.status.summary != null
                ) {
                    e = e.copy(status = saved.status)
                }
                if (saved.keptPage != null) {
                    e = e.copy(keptPage = saved.keptPage, keptPageClosed = saved.keptPageClosed)
                }
                // A card without a goal takes the saved one.
                if (e.goal.isEmpty()) e = e.copy(goal = saved.goal)
                e
            }.asReversed()
            // The order is merged saved entries, then live cards that matched nothing, then the
            // current card. Example: 3 saved, 1 unmatched and a current card give 5 items, so
            // liveIndex becomes 4.
            val newExchanges = upgraded + stillLive + listOfNotNull(current)
            // When the merge changes nothing, the same ui is returned and liveIndex is left alone.
            if (newExchanges == ui.exchanges) return@update ui
            liveIndex = if (current != null) newExchanges.lastIndex else -1
            ui.copy(exchanges = newExchanges)
        }
    }

    /** Clear the blocked notice. */
    fun dismissBlocked() {
        _ui.update {
            it.copy(blocked = null)
        }
    }

    /**
     * The blocked card's "Set up with Mika": hands what is still missing to Mika as a task in the
     * open conversation (a new one when none is open), which clears the card.
     */
    fun setupWithPika() {
        val missing = _ui.value.blocked ?: return
        if (teaching()) {
            onTeachingBlocked()
            return
        }
        val goal = tr(R.string.chat_setup_with_mika) + ". " +
            tr(R.string.chat_missing, missing.joinToString(tr(R.string.list_sep)) { StatusCopy.banner(it).title })
        begin(goal, _ui.value.conversationId ?: store.newConversation())
    }

    /**
     * Marks unconsumed steers as cancelled, then either aborts a start that is still pending or
     * sends the cancel to the running task.
     */
    fun cancel() {
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            // With liveIndex at -1 there is no live card, and only the copy is written back.
            if (liveIndex in exchanges.indices) {
                val ex = exchanges[liveIndex]
                // Steers not consumed yet are cancelled along with the task.
                exchanges[liveIndex] = ex.copy(
                    steers = ex.steers.map {
                        if (it.state.unconsumed) it.copy(state = SteerState.Cancelled) else it
                    },
                )
            }
            ui.copy(exchanges = exchanges)
        }
        // The start is still pending, so abort it directly: drop the held steers and show
        // the card cancelled.
        val starting = pendingStart
        // The start has not reached the actions yet, so cancelling its job is enough and
        // TaskActions is not called.
        if (starting?.isActive == true) {
            starting.cancel()
            pendingStart = null
            held.clear()
            _ui.update { ui ->
                val exchanges = ui.exchanges.toMutableList()
                if (liveIndex in exchanges.indices) {
                    exchanges[liveIndex] = exchanges[liveIndex].copy(
                        status = ExchangeStatus.Cancelled(),
                    )
                }
                // With no task started, the PiP and composer go back to their defaults.
                ui.copy(
                    exchanges = exchanges,
                    pip = PipUi(),
                    composer = ComposerMode.Idle,
                )
            }
            // The live card now shows as cancelled, so it is no longer tracked as live.
            liveIndex = -1
            return
        }
        val target = _ui.value.conversationId
        // A running task in the open conversation is cancelled there. Without parallel tasks, the
        // single task is cancelled.
        if (target != null && target in activeConversations.value) actions.cancelIn(target)
        else if (!parallel()) actions.cancel()
        else target?.takeIf { it in activeConversations.value }?.let { actions.cancelIn(it) }
    }

    /** Resume the task. */
    fun resume() = act(actions::resume) { actions.resumeIn(it) }

    /** Take control of the task from the agent. */
    fun takeOver() = act(actions::takeOver) { actions.takeOverIn(it) }

    /** Hand control back to the agent. */
    fun handBack() = act(actions::handBack) { actions.handBackIn(it) }

    /** Tell the agent the user finished the task. */
    fun finishedMyself() = act(actions::finishedMyself) { actions.finishedMyselfIn(it) }

    /** Ask the agent to skip the current step. */
    fun skip() = act(actions::skip) { actions.skipIn(it) }

    /** A free-text answer to the agent's question. */
    fun answer(text: String) = act({ actions.answer(text) }) { actions.answerIn(it, text) }

    /** Allow the request with the given key. */
    fun approve(key: Int) = act({ actions.approve(key) }) { actions.approveIn(it, key) }

    /** Decline the request with the given key. */
    fun decline(key: Int) = act({ actions.decline(key) }) { actions.declineIn(it, key) }

    // Without parallel tasks every action goes to the one running task; with them, an action
    // only goes to the open conversation, and only while its task is running.
    private inline fun act(serial: () -> Unit, scoped: (String) -> Unit) {
        // Without parallel tasks, the open conversation plays no part.
        if (!parallel()) return serial()
        // With no open conversation, or one whose task is not running, the action is dropped.
        val id = _ui.value.conversationId ?: return
        if (id in activeConversations.value) scoped(id)
    }

    /** Expand the PiP while it is visible. */
    fun expandPip() {
        _ui.update {
            // Expanding does nothing while the PiP is hidden, so a hidden PiP never becomes
            // expanded.
            if (!it.pip.visible) return@update it
            it.copy(pip = it.pip.copy(expanded = true))
        }
    }

    /** Attending to the chat collapses the PiP. */
    fun attendPip() = collapsePip()

    /** Collapse the expanded PiP. */
    fun collapsePip() {
        _ui.update { it.copy(pip = it.pip.copy(expanded = false)) }
    }

    /** Swipe the PiP away while there is a live exchange. */
    fun closePip() {
        // With no live exchange there is no PiP to swipe, so the flag stays unchanged.
        if (liveIndex < 0) return
        // The flag is set before the update, so gated runs after the change.
        pipClosed = true
        _ui.update { it.copy(pip = gated(it.pip)) }
    }

    /** Bring the PiP back after a swipe-away. */
    fun reopenPip() {
        pipClosed = false
        _ui.update {
            it.copy(
                pip = gated(it.pip),
            )
        }
    }

    /** Unmute the task of the open conversation. */
    fun unmutePip() {
        // With no open conversation, the unmute is dropped.
        val id = _ui.value.conversationId ?: return
        actions.unmuteIn(id)
    }

    /**
     * Cancel a still-active pending start and start its goal through the actions in the open
     * conversation, then send the held steers. Without a conversation or live exchange the held
     * steers are dropped.
     */
    private fun handOffPendingStart() {
        // Only a start that is still active is handed off. A finished or missing one leaves held
        // untouched.
        val starting = pendingStart?.takeIf { it.isActive } ?: return
        val target = _ui.value.conversationId
        val goal = _ui.value.exchanges.getOrNull(liveIndex)
        // pendingStart is cleared before the job is cancelled, so cancel no longer sees a pending
        // start for this work.
        pendingStart = null
        starting.cancel()
        if (target != null && goal != null) {
            // The live card's goal is started in the conversation that was open when the hand-off
            // ran.
            actions.start(goal.goal, target)
            // held is copied and cleared before sending, so the steers go out once, in the order
            // they were held.
            held.toList().let { held.clear(); it }
                .forEach { actions.steer(target, it.id, it.text) }
        } else {
            held.clear()
        }
    }

    /**
     * Open a shared draft, either in the current conversation or in a new one. When the current
     * conversation already holds an unsent draft, the shared one waits as a pending draft.
     * Returns false if the draft couldn't be opened.
     */
    fun openSharedDraft(prepared: SharedDraft, inCurrentConversation: Boolean = false): Boolean {
        // Without a draft store, no shared draft can be opened.
        val drafts = sharedDrafts ?: return false
        refreshParallel()
        if (inCurrentConversation) {
            // While importing, or when the composer draft is empty, nothing would be overwritten,
            // so the draft is applied at once.
            if (_ui.value.importing || !_ui.value.draft().hasContent) {
                return applySharedDraftToCurrent(prepared)
            }
            val targetId = draftConversation()
            val prepared = prepared.copy(
                conversationId = targetId,
            )
            // A draft with an image must produce exactly one attachment and be saved as pending.
            // Otherwise its image is discarded and false is returned.
            if (prepared.image != null && sharedAttachments(prepared).size != 1 ||
                !drafts.savePending(prepared)
            ) {
                drafts.discard(prepared.image)
                return false
            }
            // The pending draft waits for confirmPendingSharedDraft or cancelPendingSharedDraft.
            _ui.update { it.copy(pendingSharedDraft = prepared) }
            return true
        }
        val startup = pendingStart
        // A pending start with no conversation or live card would have its steers dropped at
        // hand-off, so the draft is refused.
        if (startup?.isActive == true &&
            (_ui.value.conversationId == null || _ui.value.exchanges.getOrNull(liveIndex) == null)
        ) {
            drafts.discard(prepared.image)
            return false
        }
        val targetId = store.newConversation()
        // The draft is saved into the new conversation. If that fails, false is returned before
        // any screen state changes.
        val (saved, attachments) = persistSharedDraft(targetId, prepared) ?: return false
        cancelPendingSharedDraft()
        keepDraft()
        val current = _ui.value
        if (current.conversationId != targetId) parkLive()
        // This runs while _ui still holds the old conversation and liveIndex, which
        // handOffPendingStart reads to find its target and goal.
        handOffPendingStart()
        lingerJob?.cancel()
        // These are reset only after the hand-off, because the new conversation starts with no
        // live card and a visible PiP.
        liveIndex = -1
        screenSeen = false
        pipClosed = false
        _ui.update {
            it.rebuildForConversation(targetId, draft = saved.text, sharedDraft = saved, attachments = attachments)
        }
        markCurrent(CurrentChat.Open(targetId))
        return true
    }

    /**
     * Removes the pending draft from the screen and from the store (attached = false), then
     * applies it to the open conversation.
     */
    fun confirmPendingSharedDraft(): Boolean {
        val pending = _ui.value.pendingSharedDraft ?: return false
        _ui.update { it.copy(pendingSharedDraft = null) }
        sharedDrafts?.clearPending(deleteImage = false)
        return applySharedDraftToCurrent(pending)
    }

    /**
     * Drops the pending draft from the screen only if it is still the same one, then clears it in
     * the store and discards its image.
     */
    fun cancelPendingSharedDraft() {
        val pending = _ui.value.pendingSharedDraft
        if (pending != null) {
            _ui.update {
                if (it.pendingSharedDraft == pending) it.copy(pendingSharedDraft = null) else it
            }
        }
        sharedDrafts?.clearPending(deleteImage = true)
        if (pending != null) sharedDrafts?.discard(pending.image)
    }

    /*
     * Holds the chat screen's state for one window and moves it between conversations: opening,
     * starting, branching and retrying all rewrite the single _ui flow, while the outgoing composer
     * draft is parked in a map keyed by conversation. Shared drafts are saved through the optional
     * SharedDraftStore before they reach the UI, and discardSharedDraft removes them from both the
     * live state and the parked map. Each scroll jump carries a rising serial, and consumeJump clears
     * only the jump it is handed. Switching chats checks activeConversations to decide between
     * following a running task and resuming queued follow-ups.
     */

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
                input = draft.text,
                attachments = attachments,
                rejectedAttachments = emptyList(),
                overLimit = 0,
                quote = null,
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
    internal fun discardSharedDraft(target: SharedDraft? = _ui.value.sharedDraft) {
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
            it.rebuildForConversation(null, takeover = it.takeoverStage)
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
        branchInto(throughTurn, afterTurn = true, allowed = { ex, t, blocked -> !blocked && t in ex.indices })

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
            turn = turn,
            afterTurn = false,
            allowed = { ex, t, blocked -> !blocked && t in ex.indices },
            retryPaths = allFiles,
            onRetryCopied = { results -> copied = results },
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
                size = result.sizeBytes!!,
                workspaceConversationId = conversationId,
                workspacePath = result.path,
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
                input = text,
                attachments = accepted,
                rejected = problems.map { it.path.substringAfterLast('/') },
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


    /*
     * Holds the chat screen's state as flows and runs its branching and deletion work, with store and
     * disk calls moved onto the io context. branchInto copies the open conversation into a new id and
     * copies its inbox or retry attachments. It then opens the copy only if the source is still on
     * screen. Deletion marks ids in deleting and _deleted at once, drops their drafts and leaves the
     * open conversation. It then deletes from the store in a coroutine on scope and clears the marks
     * afterwards. Both paths read conversationId from _ui to decide which conversation is open.
     */

    /** Draft for a new branch: the prefill and accepted attachments, plus the names of attachments
     *  that failed to copy unless the branch is already on screen. */
    private fun branchBeforeDraft(
        prefill: String,
        accepted: List<PendingAttachment>,
        targetId: String,
        failures: List<RetryAttachmentResult>,
        draft: ComposerDraft,
    ): ComposerDraft = draft.copy(
        input = prefill,
        attachments = accepted,
        rejected = if (_ui.value.conversationId == targetId) {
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
            store.branch(sourceId, targetId, turn, afterTurn, branchTitle(base) ?: base, origin)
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
        startDelete(listOf(id), false)
    }

    fun clearDeleteBatch() {
        _deleteBatch.value = null
    }

    fun deleteConversations(ids: Collection<String>) {
        startDelete(ids, true)
    }

    private fun startDelete(ids: Collection<String>, report: Boolean) {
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
            withContext(io) { deleteConversations(targets, report) }
            // Marks are cleared only after every store delete in the batch returns, so these ids
            // ignore a second delete until then.
            deleting.removeAll(targets.toSet())
            _deleted.update { it - targets.toSet() }
        }
    }

    /*
     * Turns a stream of task states into a list of chat exchanges held in one ChatUi StateFlow. When
     * an active state arrives and no exchange is live, onState appends a new Working exchange and
     * records its index in liveIndex. It then reduces each state into that exchange and derives the
     * pip and composer mode from it. When the run ends, it stamps the run id, elapsed time and notes,
     * clears liveIndex, and after a success schedules the pip to hide. startOver resets all of this
     * tracking together, so the next run opens a fresh exchange.
     */

        fun renameConversation(id: String, title: String) {
        // A deleted id is ignored, so a late rename cannot touch a removed conversation.
        if (id in _deleted.value) return
        // Best effort: a failed rename must not crash the UI.
        runCatching { store.rename(id, title) }
    }

        fun setPinned(id: String, pinned: Boolean) {
        if (id in _deleted.value) return
        // The pin is stamped with the injected clock, so tests can fix the time.
        runCatching { store.setPinned(id, pinned, clock()) }
    }

        /** Clears the chat back to a fresh conversation: drops any shared draft, the pending
     * start and held steer notes, unparks [id] and resets the live run tracking. */
    private fun startOver(id: String) {
        draftStateChanged = true
        cancelPendingSharedDraft()
        discardSharedDraft()
        lingerJob?.cancel()
        pendingStart?.cancel()
        pendingStart = null
        held.clear()
        unpark(id)
        // Reset so the next active state opens a new exchange instead of writing into an index of
        // the discarded list.
        liveIndex = -1
        screenSeen = false
        pipClosed = false
        // In parallel mode the fresh chat gets its own conversation id right away.
        val fresh = if (parallel()) store.newConversation() else null
        _ui.update {
            it.rebuildForConversation(fresh)
        }
        markCurrent(CurrentChat.Fresh)
    }

        /** True while the composer isn't idle. */
    fun busy(): Boolean = _ui.value.composer != ComposerMode.Idle

    // Uses the last activity with a non-blank target, formatted through where and appLabel; null
    // when no activity has a target.
    fun livePlace(ex: Exchange): String? = ex.activities.lastOrNull { !it.target.isNullOrBlank() }?.target?.let { where(it, appLabel) }

    /** The goal of the task the given conversation is running, or null when there isn't one. */
    fun runningGoal(conversationId: String): String? {
        return runGoal(conversationId)
    }

        /** Parallel mode can switch freely while tasks run. */
    fun canSwitch(): Boolean {
        return parallel() || !busy()
    }

    /** Feeds a task state into the live exchange, opening one when a task starts. */
    fun onState(s: TaskState) {
        // Inactive states (Idle or a finished state) that arrive while nothing is live are
        // dropped, so only an active state opens an exchange.
        if (liveIndex < 0) {
            if (!active(s)) return
            screenSeen = screenOpen.value
            pipClosed = false
            _ui.update {
                // Set to the list size before the append, so it points at the new exchange: with 3
                // exchanges, liveIndex becomes 3.
                liveIndex = it.exchanges.size
                // The goal may still be empty here; withGoal and fillGoal fill it in once runGoal
                // returns a non-empty value.
                val goal = it.conversationId?.let { id -> runGoal(id) } ?: ""
                val files = if (ownTask()) sharedFiles.value else emptyList()
                val exchanges = it.exchanges + Exchange(
                    goal,
                    emptyList(),
                    ExchangeStatus.Working,
                    true,
                    files = files,
                    startedAt = clock(),
                )
                // Attachments force Queue; a draft with content keeps the user's current mode; an
                // empty composer defaults to Steer.
                val mode = if (it.attachments.isNotEmpty()) {
                    FollowUpMode.Queue
                } else if (it.draft().hasContent) {
                    it.followUpMode
                } else {
                    FollowUpMode.Steer
                }
                // Queued entries whose text equals the goal are removed, so the task that just
                // started is not also listed as waiting.
                it.copy(
                    exchanges = exchanges,
                    followUpMode = mode,
                    queued = it.queued.filterNot { queued -> queued.text == goal },
                )
            }
        }
        _ui.update { ui ->
            val old = ui.exchanges[liveIndex]
            val reduced = reduce(withGoal(old, ui.conversationId), s, appLabel, toolLabels::label)
            // Comparing the old status with the reduced one makes this branch run once, on the
            // step where the run stops being active.
            val next = if (!active(reduced.status) && active(old.status)) {
                // The run just ended: stamp its run id and duration, and mark unconsumed steers as next.
                withSummarizing(
                    withNotes(
                        reduced.copy(
                            runId = endedRunFor(ui.conversationId),
                            elapsedMs = elapsedOf(old),
                            steers = reduced.steers.map { note ->
                                if (note.state.unconsumed) note.copy(state = SteerState.Next) else note
                            },
                        ),
                        runNotes.value,
                    ),
                )
            } else {
                val conversationId = ui.conversationId
                // The live run id is looked up only while the run is active and its id is still
                // unknown, so an id found earlier is kept.
                val live = if (active(reduced.status) && reduced.runId == null && conversationId != null) {
                    liveRunId(conversationId)
                } else {
                    null
                }
                if (live != null) reduced.copy(runId = live) else reduced
            }
            val exchanges = ui.exchanges.toMutableList()
            exchanges[liveIndex] = next
            ui.copy(
                exchanges = exchanges,
                pip = gated(pipFor(ui.pip, old.status, next)),
                composer = when {
                    // NeedsInput takes priority over the general active check, so a question to
                    // the user switches the composer to Answer rather than Busy.
                    next.status is ExchangeStatus.NeedsInput -> ComposerMode.Answer
                    active(next.status) -> ComposerMode.Busy
                    else -> ComposerMode.Idle
                },
            )
        }
        // Only Succeeded, Failed and Cancelled reach this branch; Idle is excluded so it never
        // ends a run.
        if (!active(s) && s != TaskState.Idle) {
            liveIndex = -1
            _ui.value.conversationId?.let { syncSaved(it) }
            if (s is TaskState.Succeeded) {
                lingerJob = scope.launch {
                    delay(LINGER_MS)
                    // Runs 3000 ms after a success and hides and collapses the pip, keeping the
                    // rest of its state.
                    _ui.update { it.copy(pip = it.pip.copy(visible = false, expanded = false)) }
                }
            }
        }
    }

    /** Fills in the live exchange's goal once the running task's goal is known. */
    fun fillGoal() {
        _ui.update { ui ->
            val ex = ui.exchanges.getOrNull(liveIndex) ?: return@update ui
            val filled = withGoal(ex, ui.conversationId)
            // The identity check relies on withGoal returning the same instance when nothing
            // changed, so an unchanged UI is handed back as is.
            if (filled !== ex) {
                val exchanges = ui.exchanges.toMutableList()
                exchanges[liveIndex] = filled
                ui.copy(exchanges = exchanges)
            } else {
                ui
            }
        }
    }

    private fun withGoal(ex: Exchange, conversationId: String?): Exchange {
        // Only an active exchange with an empty goal is filled; a known goal is never overwritten.
        if (ex.goal.isNotEmpty() || !active(ex.status)) return ex
        return conversationId
            ?.let { runGoal(it) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { ex.copy(goal = it) }
            ?: ex
    }

    // A startedAt of 0 means no start time and gives null; otherwise the result is clamped at 0,
    // e.g. start 10_000 and now 12_500 gives 2_500.
    private fun elapsedOf(ex: Exchange): Long? =
        ex.startedAt.takeIf { it > 0L }?.let { (clock() - it).coerceAtLeast(0L) }

    private fun endedRunFor(conversationId: String?): String? {
        val byConversation = endedRunIds ?: return endedRunId.value
        return if (conversationId == null) endedRunId.value else byConversation.value[conversationId]
    }

    // Done keeps a visible pip in Done mode; Failed and Cancelled reset it to the default PipUi;
    // every other status shows Running or NeedsYou.
    private fun pipFor(old: PipUi, before: ExchangeStatus, ex: Exchange): PipUi {
        val st = ex.status
        return when {
            st is ExchangeStatus.Done -> PipUi(true, PipMode.Done, false)
            st is ExchangeStatus.Failed || st is ExchangeStatus.Cancelled -> PipUi()
            else -> {
                val needs = needsUser(st)
                val takeover = st is ExchangeStatus.NeedsTakeover
                val wasTakeover = before is ExchangeStatus.NeedsTakeover
                // Expand when a takeover starts, collapse when it ends, otherwise keep the user's choice.
                val expanded = when {
                    takeover && !wasTakeover -> true
                    !takeover && wasTakeover -> false
                    else -> old.expanded
                }
                PipUi(true, if (needs) PipMode.NeedsYou else PipMode.Running, expanded)
            }
        }
    }

    companion object {
        // Given in milliseconds, so 3000L is three seconds.
        const val DONE_LINGER_MS = 3000L

        /** How long the pip stays after a task succeeds before it hides. */
        const val LINGER_MS = 3_000L

        /**
         * Any state other than these four, including ones not listed here, counts as active.
         */
        internal fun active(s: TaskState): Boolean = s != TaskState.Idle &&
            s !is TaskState.Succeeded &&
            s !is TaskState.Failed &&
            s != TaskState.Cancelled

                /** Whether an exchange is still running. */
        private fun active(s: ExchangeStatus): Boolean = s !is ExchangeStatus.Done &&
            s !is ExchangeStatus.Failed &&
            s !is ExchangeStatus.Cancelled

                /**
                 * These statuses make the pip show NeedsYou instead of Running.
                 */
                private fun needsUser(s: ExchangeStatus) = s is ExchangeStatus.NeedsTakeover ||
            s is ExchangeStatus.NeedsInput ||
            s is ExchangeStatus.Paused ||
            s is ExchangeStatus.NeedsConfirmation

                /**
                 * Works in three passes: state applies the task state, rows are built from that
                 * result, then actions are built from the stated activities.
                 */
                internal fun reduce(
            ex: Exchange,
            s: TaskState,
            appLabel: (String) -> String = { it },
            toolLabel: (String) -> String = { it },
        ): Exchange {
            val stated = state(ex, s, appLabel)
            val withRows = stated.copy(steps = rows(stated, toolLabel, appLabel))
            val reduced = withRows.copy(actions = actionsOf(stated.activities, appLabel, toolLabel))
            return reduced
        }

    /*
     * Turns agent task states and stored turns into the chat screen's exchange model, and turns an
     * exchange's recorded actions into step rows. While a task is Running, state() adds step notes to
     * the exchange, and every later non-idle state clears the preview and the waiting flag. fromTurn
     * rebuilds a finished exchange from a saved Turn. rows() then reads the exchange's activities and
     * notes to build step rows. Only the last row's state depends on the exchange status. Parked keeps
     * an exchange together with the screen and picture-in-picture flags that the instance also holds.
     */
        /** Groups a run's actions by step, each with its tool and target labels. */
        private fun actionsOf(
            activities: List<RunEvent.Activity>,
            appLabel: (String) -> String,
            toolLabel: (String) -> String,
        ): Map<Int, List<StepAction>> =
            activities.groupBy { it.step }.mapValues { (_, list) ->
                list.map { a ->
                    StepAction(toolLabel(a.label), a.target?.let { where(it, appLabel) }, a.effect, a.failed)
                }
            }

        /** Applies a task state to the exchange it belongs to. */
        private fun state(ex: Exchange, s: TaskState, appLabel: (String) -> String): Exchange = when (s) {
            // Idle returns the exchange unchanged, so its earlier status, notes and preview stay
            // as they were.
            TaskState.Idle -> ex

            is TaskState.Running -> {
                val progress = s.progress?.let { StatusCopy.progress(it) }
                // Narration takes priority over reason, and blank text counts as nothing said.
                val said = (s.narration ?: s.reason)?.takeIf { it.isNotBlank() }
                // Nothing to show yet: no progress, no tool and nothing said.
                val waiting = progress == null && s.tool == null && said == null
                // Adding a pair to the notes map replaces any earlier note for that step: if step
                // 3 says "open" and then "scroll", notes[3] becomes "scroll". Step 0 never gets a
                // note. The status line shows progress first, then what was said, and is empty
                // while waiting.
                ex.copy(
                    status = ExchangeStatus.Working,
                    waiting = waiting,
                    preview = s.preview,
                    notes = if (s.step > 0 && said != null) ex.notes + (s.step to said) else ex.notes,
                    statusLine = if (waiting) "" else progress ?: said ?: "",
                )
            }

            is TaskState.Held -> ex.copy(
                status = when {
                    // The LOCKED check comes first, so a locked gate shows as waiting for unlock
                    // even if its reason is also marked queued.
                    s.reason == TaskGate.LOCKED -> ExchangeStatus.WaitingUnlock
                    s.reason.queued -> ExchangeStatus.Queued(s.reason.why)
                    else -> ExchangeStatus.Paused(s.reason.why, s.reason.resumable)
                },
                waiting = false,
                preview = null,
            )

            is TaskState.WaitingTakeover -> ex.copy(
                status = ExchangeStatus.NeedsTakeover(s.reason, s.message, s.item, s.amount, s.address),
                waiting = false,
                preview = null,
            )

            is TaskState.WaitingInput -> ex.copy(
                status = ExchangeStatus.NeedsInput(s.prompt, s.options),
                waiting = false,
                preview = null,
            )

            is TaskState.WaitingConfirmation -> ex.copy(
                status = ExchangeStatus.NeedsConfirmation(
                    ConfirmationCopy.title(s.request),
                    ConfirmationCopy.detail(s.request, appLabel(s.request.app)),
                    ConfirmationNotifier.requestKey(s),
                ),
                waiting = false,
                preview = null,
            )

            is TaskState.Succeeded -> ex.copy(
                status = ExchangeStatus.Done(s.answer.trim(), null, s.verified, s.note, s.unconfirmed, s.reviewed),
                waiting = false,
                preview = null,
                statusLine = "",
            )

            is TaskState.Failed -> ex.copy(
                status = ExchangeStatus.Failed(s.reason),
                waiting = false,
                preview = null,
                statusLine = "",
            )

            // A live cancellation has no stop summary, while a cancelled turn rebuilt by fromTurn
            // does.
            TaskState.Cancelled -> ex.copy(
                status = ExchangeStatus.Cancelled(),
                waiting = false,
                preview = null,
                statusLine = "",
            )
        }

        // Builds one row per shown activity, in recorded order, with an optional note for the
        // step.
        internal fun rows(
            ex: Exchange,
            toolLabel: (String) -> String,
            appLabel: (String) -> String,
        ): List<StepRow> {
            val out = mutableListOf<StepRow>()
            val annotated = mutableSetOf<Int>()
            for (a in ex.activities) {
                val where = a.target?.let { where(it, appLabel) }

                // A minor read only earns its own row when it failed, or named a
                // target.
                if (a.kind == "observe") {
                    // A successful observe with no target produces no row.
                    if (where == null && !a.failed) continue
                    var title = when {
                        where == null -> toolLabel(a.label)
                        // If the viewed-part text can't be resolved, the title falls back to the
                        // plain viewed text for the same target.
                        a.title?.takeIf(String::isNotBlank) != null ->
                            tr(
                                R.string.step_viewed_part, where, a.title,
                            ) ?: tr(R.string.step_viewed, where)
                        else -> tr(R.string.step_viewed, where)
                    }
                    val text = if (a.failed) tr(R.string.step_failed) else ""
                    // Only the row just before is compared, so repeated identical observe rows
                    // collapse, but A, B, A keeps both A rows. Observe rows never carry a note.
                    if (out.lastOrNull()?.let { it.title == title && it.text == text } != true)
                        out += StepRow(a.step, title, text, StepState.Ok)
                    continue
                }

                // The think note appears once; the repeated ones just drop out.
                val note = if (!annotated.add(a.step)) "" else ex.notes[a.step] ?: ""
                // With no target the title is just the tool label; otherwise it is "tool ·
                // target".
                val title = listOfNotNull(toolLabel(a.label), where).joinToString(" · ")
                val text = if (a.failed) tr(R.string.step_failed) else ""
                out += StepRow(a.step, title, text, StepState.Ok, note)
            }
            // Returning early keeps the last-row update below from running on an empty list.
            if (out.isEmpty()) return out
            // Statuses such as held, queued or needing input leave the last row in Wait.
            val state = when (ex.status) {
                ExchangeStatus.Working -> StepState.Run
                is ExchangeStatus.Done -> StepState.Ok
                is ExchangeStatus.Failed, is ExchangeStatus.Cancelled -> StepState.Dim
                else -> StepState.Wait
            }
            // Only the final row takes the status-based state; all earlier rows stay Ok.
            out[out.lastIndex] = out.last().copy(state = state)
            return out
        }

        // A blank target shows no location. The prefix "网站 " is removed, and a target that matches
        // the package-name pattern is shown as its app label.
        private fun where(target: String, appLabel: (String) -> String): String? = when {
            target.isBlank() -> null
            target.startsWith("网站 ") -> target.removePrefix("网站 ")
            target.matches(PACKAGE_NAME_RE) -> appLabel(target)
            else -> target
        }

        // Rebuilds a saved turn; any status string other than the three handled here becomes
        // Failed, with the outcome as its reason.
        private fun fromTurn(t: Turn): Exchange {
            val status = when {
                // An unverified turn becomes Done with verified set to false and keeps its note
                // and unconfirmed data.
                t.status == "unverified" -> {
                    val (answer, trail) = answerParts(t.outcome)
                    ExchangeStatus.Done(answer, trail, false, t.note, t.unconfirmed)
                }

                t.status == "cancelled" -> ExchangeStatus.Cancelled(Conversation.stopSummary(t))

                // A succeeded turn keeps only the answer and trail and uses Done's defaults for
                // the rest.
                t.status == "succeeded" -> {
                    val (answer, trail) = answerParts(t.outcome)
                    ExchangeStatus.Done(answer, trail)
                }

                else -> ExchangeStatus.Failed(t.outcome)
            }
            // A rebuilt exchange has no activities, so rows() returns nothing for it. Steers get
            // ids "turn-0", "turn-1", and so on. A missing or empty reply at a given index becomes
            // null.
            return Exchange(
                t.userText, emptyList(), status, false, t.runId,
                memoryNotes = t.memoryNotes, usedMemory = t.usedMemory, skillNotes = t.skillNotes,
                steers = t.steers.mapIndexed { i, text ->
                    SteerNote(
                        "turn-$i", text, SteerState.Joined,
                        t.interruptedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() },
                        t.finishedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() },
                    )
                },
                keptPage = t.keptPage, keptPageClosed = t.keptPageClosed,
            )
        }

        /** Fold the attached files into the message text. */
        internal fun withAttachments(text: String, files: List<Pair<String, Long>>): String =
            AttachmentLines.composeBytes(text, files)

        /** A short label for a size in bytes. */
        fun sizeLabel(bytes: Long): String = AttachmentLines.sizeLabel(bytes)
    }


    // Follows the engine: each flow feeds its handler above, so the screen tracks the shown run,
    // its activities, steers and files, the follow-up queue, run notes and the sandbox.
    init {
        scope.launch { shownTask.collect { shown -> shown?.let { (id, s) -> onShown(id, s) } } }
        scope.launch { activities.collect { if (ownTask()) onActivities(it) } }
        scope.launch { steers.collect { if (ownTask()) onSteers(it) } }
        scope.launch { sharedFiles.collect { if (ownTask()) onSharedFiles(it) } }
        scope.launch { takeoverStage.collect { stage -> _ui.update { it.copy(takeoverStage = stage) } } }
        scope.launch { screenOpen.collect { if (it) onScreenOpened() } }
        scope.launch { sandboxReady.collect { ready -> _ui.update { it.copy(attachEnabled = ready) } } }
        scope.launch {
            combine(followUps, _ui.map { it.conversationId }.distinctUntilChanged()) { list, id ->
                list.filter { it.conversationId == id }
            }.collect { queued -> _ui.update { it.copy(queued = queued) } }
        }
        scope.launch {
            summarizing.collect { set ->
                _ui.update { it.copy(exchanges = it.exchanges.map { ex -> withSummarizing(ex, set) }) }
            }
        }
        scope.launch {
            runNotes.collect { notes ->
                _ui.update { it.copy(exchanges = it.exchanges.map { ex -> withNotes(ex, notes) }) }
            }
        }
    }
}

/*
 * Turns chat state into display text for the chat screen: captions for working cards, steer
 * badges, step summaries and source attributions. An answer is split into main text and evidence
 * either from a dedicated field or from the first evidence lead-in that EVIDENCE finds.
 * evidenceSource picks what backs an answer from run events, and placeLabel shortens each place
 * for display. The draft helpers copy the composer fields between ChatUi and ComposerDraft, and
 * rebuildForConversation resets everything else for a switched-to conversation.
 */
/** Marks a place that is a web site rather than an app. */
private const val SITE_PREFIX = "网站 "

/** A "依据：/证据：/来源：" lead-in at the start of a line or sentence. */
private val EVIDENCE = Regex("(^|\\n|[。.!！?？]\\s*)[\\s*#>\\-]*\\**(?:依据|证据|来源)\\**\\s*[:：]\\**")

/** Live caption for a working card: a waiting state's label, else the current line or the last step. */
fun liveLine(ex: Exchange): String? = when {
    // The first match wins, so the takeover, input, confirmation and queued states outrank
    // waitingForModel. Only when none applies does an empty line fall back to the last step's
    // text, giving null when there are no steps.
    ex.status is ExchangeStatus.NeedsTakeover -> tr(R.string.takeover_title)
    ex.status is ExchangeStatus.NeedsInput -> tr(R.string.chat_wait_answer)
    ex.status is ExchangeStatus.NeedsConfirmation -> tr(R.string.chat_wait_approval)
    ex.status is ExchangeStatus.Queued -> tr(R.string.chat_queued)
    ex.waiting -> tr(R.string.chat_working)
    else -> ex.statusLine.ifEmpty { null } ?: ex.steps.lastOrNull()?.text
}

/** Runtime badge for a steer's state; null while Pending or Withdrawn. */
fun steerLabel(state: SteerState, paused: Boolean = false): String? = when (state) {
    SteerState.Pending, SteerState.Withdrawn -> null
    // The paused flag only changes the Received badge; every other state ignores it.
    SteerState.Received -> tr(if (paused) R.string.steer_received_paused else R.string.steer_received)
    SteerState.Joined -> tr(R.string.steer_joined)
    SteerState.Next -> tr(R.string.steer_next)
    SteerState.Cancelled -> tr(R.string.steer_cancelled)
}

/** True if a queued follow-up carries neither a user screen nor an attached page. */
fun editableSteer(text: String): Boolean =
    !UserScreenMessage.has(text) && AttachedPage.parse(text).page == null

/** Single-line collapsed record for a settled turn: step count, plus its wall-clock span. */
fun stepsSummary(ex: Exchange): String {
    // With 3 steps and elapsedMs set, this gives the plural step count, then " · " and the
    // formatted duration. With elapsedMs null, it gives the count alone.
    val count = trPlural(R.plurals.chat_steps_done, ex.steps.size)
    return count + (ex.elapsedMs?.let { " · " + RunTimelineViewModel.duration(it) } ?: "")
}

/** Snapshot of the composer half of the UI state. */
internal fun ChatUi.draft(): ComposerDraft = ComposerDraft(
    input = input,
    attachments = attachments,
    quote = quote,
    followUpMode = followUpMode,
    sharedDraft = sharedDraft,
    importing = importing,
    rejected = rejectedAttachments,
    overLimit = overLimit,
)

/** Fresh UI state for a switched-to conversation, with the given input and attachments. */
private fun ChatUi.rebuildForConversation(
    id: String?,
    exchanges: List<Exchange> = emptyList(),
    takeover: Takeover.Stage = Takeover.Stage.None,
    draft: String = "",
    sharedDraft: SharedDraft? = null,
    attachments: List<PendingAttachment> = emptyList(),
): ChatUi = copy(
    id,
    exchanges,
    null,
    PipUi(),
    ComposerMode.Idle,
    FollowUpMode.Steer,
    emptyList(),
    takeover,
    input = draft,
    attachments = attachments,
    importing = false,
    rejectedAttachments = emptyList(),
    overLimit = 0,
    sharedDraft = sharedDraft,
    quote = null,
)

/** Prefers the dedicated evidence field when it is not blank; otherwise splits the evidence out of the answer text. */
fun answerParts(answer: String, evidence: String? = null): Pair<String, String?> = when {
    // A non-blank evidence field wins even when the answer text also holds a lead-in. Both strings
    // are trimmed.
    !evidence.isNullOrBlank() -> answer.trim() to evidence.trim()
    else -> splitEvidence(answer)
}

/**
 * What backs an answer: the model's latest reported sources when it reported any, else the screenshots of the last
 * step that took any, labelled with the newest place a screenshot names.
 */
fun evidenceSource(
    events: List<RunEvent>,
    appLabel: (String) -> String = { it },
): EvidenceSource {
    // The latest reported sources replace the inferred pairing; screenshot ids are deduped.
    events.filterIsInstance<RunEvent.Sources>().lastOrNull()
        ?.items?.takeIf { it.isNotEmpty() }?.let { named ->
            val sources = named.map { listOfNotNull(tr(R.string.step_number, it.step), it.place?.let { p -> placeLabel(p, appLabel) }, it.title).joinToString(" · ") }
            // Walking the items in reverse makes the newest item with a place supply the label.
            val place = named.asReversed().firstNotNullOfOrNull { it.place?.let { p -> placeLabel(p, appLabel) } }
            // Media ids from all items are merged, and distinct keeps the first occurrence of each
            // id in order.
            return EvidenceSource(place, named.flatMap { it.mediaIds }.distinct(), sources)
        }
    // This is reached only when there is no Sources event, or the latest one has no items.
    val shots = events.filterIsInstance<RunEvent.Media>()
    // Only screenshots from the highest step number back the answer, so steps 2, 5 and 5 keep the
    // two step-5 shots. With no Media events at all, the result has a null place and no
    // screenshots.
    val backing = shots.maxOfOrNull { it.step }?.let { step -> shots.filter { it.step == step } } ?: return EvidenceSource(null, emptyList())
    // A web site is named without its prefix; anything else is resolved through the app label.
    val labelled = shots.lastOrNull { it.place != null }?.place?.let {
        // The label comes from the last Media with a place in any step, not only the backing step,
        // and it skips placeLabel. Non-site places therefore always go through appLabel.
        if (it.startsWith(SITE_PREFIX)) it.removePrefix(SITE_PREFIX) else appLabel(it) }
    return EvidenceSource(labelled, backing.map { it.mediaId }.distinct())
}

/**
 * Site places lose their prefix, and http or https places are reduced to their host. Names
 * matching PACKAGE_NAME_RE are resolved through appLabel, and anything else is returned as is.
 */
private fun placeLabel(place: String, appLabel: (String) -> String): String? = when {
    place.startsWith(SITE_PREFIX) -> place.removePrefix(SITE_PREFIX)
    // If URI parsing throws or yields no host, the full place string is shown instead.
    place.startsWith("http://") || place.startsWith("https://") -> runCatching { URI(place).host }.getOrNull() ?: place
    place.matches(PACKAGE_NAME_RE) -> appLabel(place)
    else -> place
}

/** One line of attribution: the place that was read, and how many screens back it. */
fun sourceLabel(source: EvidenceSource?): String =
    listOfNotNull(
        tr(R.string.source_label),
        source?.place,
        source?.screenshots?.size?.takeIf { it > 0 }?.let { trPlural(R.plurals.screenshots, it) },
    ).joinToString(" · ")

/**
 * Only the first lead-in is used; any later lead-ins stay inside the evidence text.
 */
fun splitEvidence(answer: String): Pair<String, String?> {
    EVIDENCE.find(answer)?.let { m ->
        val evidence = answer.substring(m.range.last + 1).trim()
        // The cut falls after group 1, so the main text keeps the sentence end before the lead-in,
        // such as "。". A lead-in at the very start leaves the main text empty.
        val main = answer.substring(0, m.range.first + m.groupValues[1].length).trim()
        // Both halves must be non-empty; otherwise the whole trimmed answer is returned with null
        // evidence.
        if (evidence.isNotEmpty() && main.isNotEmpty()) return main to evidence
    }
    return answer.trim() to null
}
