/*
 * Keeps the chat screen's state in one MutableStateFlow and turns user commands into TaskActions
 * calls. Commands go to the single running task, or, with parallel tasks, to the task of the open
 * conversation. The fields liveIndex, pendingStart, held and pipClosed sit outside the flow but
 * must stay in step with the exchanges in it. Any code that reorders exchanges has to reset
 * liveIndex. A shared draft can be applied to the open chat, parked as a pending draft until
 * confirmed or cancelled, or saved into a new conversation. Opening a new conversation first parks
 * the live exchange and hands off any pending start.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(
    private val actions: TaskActions,
    private val store: ConversationStore,
    activeConversations: StateFlow<List<String>>,
    private val sharedDrafts: SharedDraftStore? = null,
) {
    /**
     * All screen changes go through _ui.update, so each change is applied to the latest ChatUi
     * rather than to a snapshot read earlier.
     */
    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui

    // Index of the live exchange in the open chat, or -1 when there is none.
    private var liveIndex = -1

    // A task start that hasn't been handed to the actions yet.
    private var pendingStart: Job? = null

    // Steers held back while the pending start is in flight; they are sent once it is handed off.
    private val held = mutableListOf<SteerNote>()

    private var lingerJob: Job? = null

    /** Conversations whose task is currently running. */
    val activeConversations: StateFlow<List<String>> = activeConversations

    private var screenSeen = false

    // Set while the user has swiped the PiP away.
    private var pipClosed = false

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
                    composerMode = ComposerMode.Idle,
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
            if (_ui.value.importing || !draft(_ui.value).hasContent) {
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
            it.rebuildForConversation(targetId, text = saved.text, shared = saved, attachments = attachments)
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
        sharedDrafts?.clearPending(attached = false)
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
        sharedDrafts?.clearPending(attached = true)
        if (pending != null) sharedDrafts?.discard(pending.image)
    }
}
