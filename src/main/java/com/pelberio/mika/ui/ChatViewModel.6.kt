/*
 * Turns composer input into task actions: send picks, from the composer mode and follow-up mode,
 * whether text starts a task, is queued, steers the running task or answers a prompt. All screen
 * state sits in one MutableStateFlow of ChatUi, changed only through update. begin appends the
 * live exchange and records its position in liveIndex, which steer later writes into. When the
 * service is busy and tasks are not parallel, begin defers the start in pendingStart and steer
 * parks notes in held until that start runs. Sends with attachments import media in a coroutine,
 * count in-flight imports per uri, and undo that count in a finally block.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.task.QueuedFollowUp
import com.pelberio.mika.task.QueuedSource
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * serviceBusy gates deferred starts, activeConversations is checked before answering in parallel
 * mode, clock stamps new exchanges and follow-ups, and teaching blocks every send through
 * onTeachingBlocked.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val store: ConversationStore,
    private val actions: TaskActions,
    private val serviceBusy: StateFlow<Boolean>,
    private val activeConversations: StateFlow<List<String>>,
    private val clock: () -> Long,
    private val sharedDrafts: SharedDraftStore? = null,
    private val teaching: () -> Boolean = { false },
    private val onTeachingBlocked: () -> Unit = {},
) {
    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui

    private var lingerJob: Job? = null
    // While this job is active, steers go into held and queued follow-ups are passed on with their
    // final flag false.
    private var pendingStart: Job? = null
    private var pipClosed = false
    private var screenSeen = false
    // sendWithAttachments records this value before launching. If the value differs once the
    // import ends, the shared image is not finished into the new chat.
    private var sharedDraftSerial = 0L
    // The count per uri goes up once per send before the launch and down in the finally block, and
    // the entry is removed at zero.
    private val libraryImports = mutableMapOf<String, Int>()
    // Stays -1 until begin runs, and steer refuses while it is outside the exchange indices.
    private var liveIndex = -1
    private val held = mutableListOf<SteerNote>()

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
                    _ui.update { current -> current.copy(error = check.blockers) }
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
            _ui.update { current -> current.copy(error = check.blockers) }
            return false
        }
        // The id, the draft and the serial are captured before launching, so later state changes
        // do not affect this send.
        val id = draftConversation()
        val submitted = draft(_ui.value)
        val serialBefore = sharedDraftSerial
        val importingImage = submitted.sharedDraft?.image?.fileName
        sharedDrafts?.setImporting(importingImage, true)
        // Count the imports in flight for each attached uri.
        val importedUris = items.map { it.uri }.distinct()
        importedUris.forEach { uri -> libraryImports[uri] = (libraryImports[uri] ?: 0) + 1 }
        _ui.update { current ->
            current.copy(importing = true, importFailures = emptyList(), importedCount = 0)
        }
        scope.launch {
            var imported: String? = null
            try {
                val sharedBacking = submitted.sharedDraft?.image
                // Loaders that are null or return null are skipped.
                val media = items.mapNotNull { it.load?.invoke() }
                // If importing the shared image throws or is rejected, only the other media are
                // sent. If nothing is left, the retry error is shown.
                val sharedImage = sharedBacking?.let { image ->
                    runCatching { actions.importSharedImage(image) }.getOrNull()
                }?.takeIf { it.rejection == null }?.let { media + it.asMediaFile() } ?: media
                if (sharedImage.isEmpty()) {
                    _ui.update { current ->
                        current.copy(importing = false, error = tr(R.string.chat_send_retry))
                    }
                    return@launch
                }
                // A null from CallLauncher.open stops the send with the not-ready blockers, or
                // else with check.blockers.
                val chatId = CallLauncher.open(actions, id, text, sharedImage)
                    ?: run {
                        _ui.update { current ->
                            current.copy(
                                importing = false,
                                error = blockersWhenBotNotReady(check) ?: check.blockers,
                            )
                        }
                        return@launch
                    }
                // Setting this first means the finally block closes the session if any later step
                // throws.
                imported = chatId
                store.enqueue(chatId, text)
                // NonCancellable ensures that finishing, closing and resume run even if the scope
                // is cancelled mid-way.
                withContext(NonCancellable) {
                    imported?.let { id ->
                        if (sharedBacking != null) {
                            // An unchanged serial means the draft still belongs to this send. A
                            // successful finish then clears imported, so no close follows.
                            val consumed = sharedDraftSerial != serialBefore
                            if (!consumed) {
                                runCatching { actions.finishSharedImport(id, sharedBacking) }
                                    .onSuccess { imported = null }
                            }
                        }
                        // The session is closed here only when no finish succeeded. Success clears
                        // imported so the finally block does not close it again.
                        if (imported == id) {
                            runCatching { actions.closeSession(id) }
                                .onSuccess { imported = null }
                        }
                    }
                    store.resume(chatId)
                    releaseUnusedLibraryCopies()
                }
                _ui.update { current -> current.copy(importing = false) }
            } finally {
                // Undo the import bookkeeping even if the launch was cancelled.
                withContext(NonCancellable) {
                    imported?.let { chatId -> runCatching { actions.closeSession(chatId) } }
                    importedUris.forEach { uri ->
                        val count = (libraryImports[uri] ?: 1) - 1
                        if (count <= 0) libraryImports.remove(uri) else libraryImports[uri] = count
                    }
                    sharedDrafts?.setImporting(importingImage, false)
                    refreshParallel()
                }
            }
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
                    userText = text,
                    agentSteps = emptyList(),
                    status = ExchangeStatus.Working,
                    live = true,
                    startedAtMs = clock(),
                ),
                error = null,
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
            _ui.update { current -> current.copy(error = check.blockers) }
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
            _ui.update { current -> current.copy(error = check.blockers) }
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

}
