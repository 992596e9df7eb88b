package com.pelberio.mika.capsule

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.FollowUpMode
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the capsule's overlay windows and the card's input state, and turns card sends into
 * TaskService calls or screenshot deliveries on the given scope.
 */
class CapsuleController(
    internal val context: Context,
    private val scope: CoroutineScope,
    val model: CapsuleModel,
    val talk: CapsuleTalk,
    private val _showing: MutableStateFlow<Boolean>,
) {

    /**
     * The latest press on the capsule window, with its event time, raw position and input source.
     */
    private var capsuleTouch: Touch? = null
    /**
     * Cleared when the conversation it names is forgotten and whenever the card is reset.
     */
    internal var follow: String? = null
    internal var expanded = false
    private var window: OverlayWindow? = null
    private var cardWindow: OverlayWindow? = null
    private var panelWindow: OverlayWindow? = null
    /**
     * The service the current windows were opened on; it is cleared in hide together with the
     * panel window.
     */
    private var windowOn: ScreenAccessibility? = null
    /**
     * The service on which opening the capsule or card window last failed.
     */
    private var failedOn: ScreenAccessibility? = null
    internal var cardHandle: Rect? = null
    internal var cardImeTop: Int? = null
    private var dragging = false
    private var fadeJob: Job? = null
    /**
     * A blank chat card. When its conversation is forgotten it becomes Chat(null) while expanded
     * and null otherwise.
     */
    internal var idle: CardView.Chat? = null
    private var imeJob: Job? = null
    /**
     * IME-derived position, cleared with imeJob in hide so no stale keyboard offset survives a
     * reopen.
     */
    internal var imeTop: Int? = null
    private var last: Snapshot? = null
    private var look: Any? = null
    private var noteJob: Job? = null
    private var snap: ValueAnimator? = null
    internal var talkIdle: Deferred<CardView.Chat>? = null

    /**
     * Opens the panel, capsule and card overlays and wires their callbacks. It returns the capsule
     * window, or null when the capsule or card window cannot be opened.
     */
    private fun openWindows(service: ScreenAccessibility): OverlayWindow? {
        val manager = service.overlays()
        val panel = manager.open(
            OverlayPlacement(Gravity.TOP or Gravity.LEFT),
            focusable = false,
        ) { VoicePanelOverlay() }
        val win = manager.open(
            OverlayPlacement(Gravity.TOP or Gravity.RIGHT),
        ) { CapsuleOverlay() }
        // The card window is only tried once the capsule window exists, so a failed capsule never
        // leaves a lone card.
        val card = if (win == null) null
        else manager.open(
            OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            ::closeInput,
        ) { CardOverlay() }
        // A missing panel alone is tolerated. A missing capsule or card closes whatever did open,
        // remembers the service and returns null without touching the fields.
        if (win == null || card == null) {
            win?.close()
            panel?.close()
            failedOn = service
            Log.w("MikaCapsule", "capsule overlay unavailable, falling back to notifications")
            return null
        }
        // Fields are set before the sync calls below because those read window, cardWindow and
        // panelWindow.
        window = win
        cardWindow = card
        panelWindow = panel
        windowOn = service
        syncWindowVisibility()
        syncPanelWindow()
        // A resize of either window re-applies the drag layout.
        listOf(win, card).forEach { it.onResize(::applyDrag) }
        win.onTouch { e ->
            wake()
            // Remember where this press began.
            capsuleTouch = Touch(e.eventTime, e.rawX, e.rawY, e.source)
        }
        card.onTouch { wake() }
        card.onBack(::back)
        // The keyboard is watched only once both windows are in place.
        watchIme(service)
        return win
    }

    /** Render the last snapshot again, if there is one. */
    internal fun refresh() {
        last?.let { render(it) }
    }

    /**
     * Drops the conversation from the model, then clears every field still pointing at it before
     * re-rendering. For example, forgetting "a" while the card is expanded on idle "a" leaves a
     * blank chat.
     */
    private fun forget(id: String) {
        model.forget(id)
        if (follow == id) follow = null
        if (idle?.conversationId == id) idle = if (expanded) CardView.Chat(null) else null
        refresh()
    }

    /**
     * Tears everything down: taps, animation, jobs and talk first, then the three windows, then
     * the card state, and finally reports not showing.
     */
    private fun hide() {
        resetTaps()
        snap?.cancel()
        fadeJob?.cancel(); look = null
        // The keyboard offsets go with their job so a later open starts without them.
        imeJob?.cancel(); imeJob = null; imeTop = null; cardImeTop = null
        dragging = false
        talk.abort()
        talkIdle = null
        noteJob?.cancel(); note = null
        window?.close(); window = null
        cardWindow?.close(); cardWindow = null
        panelWindow?.close(); panelWindow = null; windowOn = null
        // By this point the windows are null, so resetCard's visibility and focus updates touch no
        // window.
        view = null; resetCard(); card = null
        _showing.value = false
    }

    /** Drop the card's UI state. */
    private fun resetCard() {
        expanded = false
        closing = false; cardOut = false
        syncWindowVisibility()
        follow = null
        zoomed = false
        quitConfirm = false
        cardHandle = null
        closeInput()
        // The input is collapsed instead of replaced, unlike the fresh CardInputUi used in send.
        inputUi = inputUi.collapsed()
        watchPreview(null)
        updateThread(null, emptyList())
    }

    /** Show the capsule and card windows according to the expand, card-out and closing state. */
    internal fun syncWindowVisibility() {
        // The visibility rule lives in capsuleWindowVisibility. Here its capsule and card flags
        // are only applied, and any window that is not open is skipped.
        val s = capsuleWindowVisibility(expanded, cardOut, closing)
        window?.visible = s.capsule
        cardWindow?.visible = s.card
    }

    /** The panel window is shown full screen while talk is active and hidden otherwise. */
    internal fun syncPanelWindow() {
        val w = panelWindow ?: return
        // Full screen is set before showing, and the window is hidden before it leaves full
        // screen.
        if (talk.active) {
            w.fullScreen = true
            w.visible = true
        } else {
            w.visible = false
            w.fullScreen = false
        }
    }

    internal fun openInput() {
        // A second call while open changes nothing.
        if (inputUi.open) return
        // The card window takes focus so the keyboard can type into it.
        cardWindow?.focusable = true
        inputUi = inputUi.copy(open = true)
    }

    /** Clear in-flight input state without starting a send. */
    internal fun closeInput() {
        if (!inputUi.open) return
        inputUi = inputUi.copy(open = false)
        cardWindow?.focusable = false
    }

    /** Back peels one layer at a time: keyboard, zoom, then the card. */
    internal fun back() {
        // When no layer is open, back does nothing.
        when {
            inputUi.open -> closeInput()
            zoomed -> zoom(false)
            expanded -> collapse()
        }
    }

    internal fun zoom(on: Boolean) {
        zoomed = on
        // The layout is re-run so the card's size and position follow the zoom.
        applyDrag()
    }

    internal fun send() {
        // Teach mode blocks sending.
        val app = context.applicationContext as? MikaApp
        // blocksTasks is consulted only once teachReady is true. If the application is not a
        // MikaApp, the check is skipped.
        if (app?.teachReady == true && app.teach.blocksTasks()) {
            Toast.makeText(context, tr(R.string.teach_blocked_task), Toast.LENGTH_LONG).show()
            return
        }
        // A send needs a card with an input kind and either non-blank words or a held screenshot.
        // For example, a draft of "  " with no screenshot returns and the draft is kept.
        val words = inputUi.draft.trim()
        val held = inputUi.screen?.shot
        val current = card ?: return
        val input = CapsuleCards.input(current) ?: return
        val kind = input.kind ?: return
        if (words.isEmpty() && held == null) return
        // inputUi = CardInputUi() wipes followUpMode; capture before reset.
        val mode = inputUi.followUpMode
        // The draft is cleared and focus released before sending, so the keyboard closes even
        // though the screenshot path finishes later.
        inputUi = CardInputUi()
        cardWindow?.focusable = false
        if (held != null) deliver(current, kind, held, words, mode) // async: waits for save, then submits.
        else submit(current, kind, words, CapsuleCards.conversationOf(current), mode)
        refresh()
    }

    /**
     * Routes text by input kind. Steer, Answer and Continue need the card's run and do nothing
     * without one; only Start works on a card with no run.
     */
    private fun submit(
        c: CardView,
        kind: CardInputKind,
        text: String,
        conversationId: String?,
        mode: FollowUpMode = FollowUpMode.Steer,
    ) {
        // A running thread (Detail, or Chat with a run) carries its run.
        val run = when (c) {
            is CardView.Detail -> c.run.run
            is CardView.Chat -> c.run?.run
            is CardView.Kept -> null
        }
        when (kind) {
            // Steer starts the text in the running thread now; Queue enqueues it as a follow-up.
            CardInputKind.Steer -> {
                run?.let {
                    if (mode == FollowUpMode.Queue) {
                        // Each follow-up or start gets a fresh random id.
                        TaskService.enqueueFollowUp(context, it.conversationId, UUID.randomUUID().toString(), text)
                    } else {
                        TaskService.start(context, text, it.conversationId, UUID.randomUUID().toString())
                    }
                }
            }
            // Answer goes to the run by its key.
            CardInputKind.Answer -> run?.let { TaskService.answer(context, text, it.key) }
            // Continue reuses the run's conversation, not the card's.
            CardInputKind.Continue -> run?.let { startIn(it.conversationId, text) }
            // Reuse the bare chat's own id; new one only when there's no chat at all.
            CardInputKind.Start -> startIn(
                conversationId ?: ConversationStore.shared(context).newConversation(),
                text,
            )
        }
    }

    /**
     * Saves a held screenshot into the card's conversation and then submits a message that refers
     * to it. Sharing is checked both before and after the save.
     */
    private fun deliver(
        c: CardView,
        kind: CardInputKind,
        shot: CapturedScreen,
        words: String,
        mode: FollowUpMode = FollowUpMode.Steer,
    ) {
        val access = (context.applicationContext as MikaApp).appAccess.current()
        // An empty source list is refused. For example, with sources "x" and "y" where "y" may not
        // be shared, the screenshot is dropped, a toast is shown and nothing is sent.
        if (shot.sourcePackages.isEmpty() || !shot.sourcePackages.all(access::canShare)) {
            inputUi = inputUi.copy(screen = null)
            Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
            return
        }
        // The conversation is fixed before launching, so the save and the submit use the same id
        // even for a new conversation.
        val convId = CapsuleCards.conversationOf(c) ?: ConversationStore.shared(context).newConversation()
        scope.launch {
            // A failed save is logged and the coroutine ends. The draft was already cleared in
            // send, so the words are not resent.
            val saved = runCatching { (context.applicationContext as MikaApp).userScreens.save(convId, shot) }
                .onFailure { Log.w("MikaCapsule", "could not save the screen", it) }
                .getOrNull() ?: return@launch
            // Screenshot write is async; revocation could land first.
            // `shot` was consented then; recheck before transmitting.
            val nowAccess = (context.applicationContext as MikaApp).appAccess.current()
            // The list is known non-empty from the first check, so any-not here matches the all
            // check above.
            if (shot.sourcePackages.any { !nowAccess.canShare(it) }) {
                inputUi = inputUi.copy(screen = null)
                Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The sent text is composed from the saved screen's id and the typed words.
            submit(c, kind, UserScreenMessage.compose(saved.id, words), convId, mode)
            refresh()
        }
    }

    private companion object

}
