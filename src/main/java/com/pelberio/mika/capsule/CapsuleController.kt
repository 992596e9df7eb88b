/*
 * Runs the app's floating capsule: a pill (or a horizontal bar) and an expandable card, each in
 * its own overlay window, with Compose state for what they draw. Touch reaches it through the
 * OverlayDrag and OverlayHold objects. A drag start records an origin, each move re-places the
 * window, and the release computes a final position, saves it through FeatureFlags, and then
 * re-lays out through place() or snapTo. The pill and card drags share the dragging flag and the
 * start coordinates, so a move or release only takes effect after a start on the same gesture.
 * Work started here runs in a main-thread coroutine scope.
 */
package com.pelberio.mika.capsule

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.MainScreenCapture
import com.pelberio.mika.cap.phone.a11y.OverlayDrag
import com.pelberio.mika.cap.phone.a11y.OverlayHold
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.requestScreenShare
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.task.DeviceStateWatcher
import com.pelberio.mika.task.QueuedFollowUp
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.FollowUpMode
import com.pelberio.mika.ui.ScreenCopy
import com.pelberio.mika.ui.ToolLabels
import com.pelberio.mika.ui.VoiceCopy
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechFailure
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.flow.transformLatest
import kotlin.jvm.internal.Ref

/** The capsule: one floating surface that is a small pill and, when opened, a card. */
class CapsuleController(
    internal val context: Context,
    private val tasks: TaskCenterState,
    private val foreground: AppForeground,
    internal val takeoverQueue: TakeoverQueue,
) {
    private var window: OverlayWindow? = null
    private var cardWindow: OverlayWindow? = null
    private var panelWindow: OverlayWindow? = null
    private var windowOn: ScreenAccessibility? = null
    private var failedOn: ScreenAccessibility? = null

    /**
     * Written when a bar drag is released, from the dropped y via CapsuleDocking.fraction, just
     * before place() runs.
     */
    private var barFraction = 0f
    /**
     * Shared by the pill and card drags; start sets it, and move and end ignore the gesture while
     * it is false.
     */
    private var dragging = false
    /**
     * Set only by the pill drag, from the docked x of the current side rather than the window's
     * live x.
     */
    private var dragStartX = 0
    /**
     * Origin for both drags: the card drag copies cardY into it and the pill drag copies placedY.
     */
    private var dragStartY = 0

    /** The pill's last placed y. */
    private var placedY = 0

    /** The card's y. */
    private var cardY = 0
    private var anchorY = 0

    internal var cardHandle: Rect? = null
    internal var cardImeTop: Int? = null
    internal var imeTop: Int? = null
    private var imeJob: Job? = null
    internal var expanded = false
    private var capturing = false

    internal var pastTitle: String? = null
    private var past: List<PastTurn>? = null
    internal var threadOf: String? = null
    private var threadJob: Job? = null
    private var threadMark: Any? = null
    internal var follow: String? = null
    internal var idle: CardView.Chat? = null
    internal var talkIdle: Deferred<CardView.Chat>? = null
    private var last: Snapshot? = null
    private var look: Any? = null
    private var lastActive = 0L

    private var noteCount = 0
    private var noteJob: Job? = null
    private var previewJob: Job? = null
    private var previewKey: String? = null

    private var capsuleTouch: Touch? = null
    private var tapJob: Job? = null

    private var snap: ValueAnimator? = null
    private var tick: Job? = null
    private var fadeJob: Job? = null

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and Main.immediate runs
     * work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val model = CapsuleModel(::onModel)
    internal val flags = FeatureFlags.get(context)
    /**
     * Built on first access, not when the controller is constructed.
     */
    private val toolLabels by lazy { ToolLabels(knownTools()) }
    private val appLabels = HashMap<String, String>()
    internal val exchanges = HashMap<String, Exchange>()
    /** When each run key was first seen, for the card's elapsed clocks. */
    private val startedAt = HashMap<String, Long>()

    /**
     * These delegates are Compose state, so any composable that reads them recomposes when they
     * are assigned.
     */
    private var view by mutableStateOf<CapsuleView.Shown?>(null)
    private var card by mutableStateOf<CardView?>(null)
    internal var followUps by mutableStateOf<List<QueuedFollowUp>>(emptyList())
    internal var preview by mutableStateOf<Bitmap?>(null)
    internal var zoomed by mutableStateOf(false)
    /**
     * Starts from the saved dock and is saved again on every pill release, so the side and height
     * carry over between sessions.
     */
    internal var dock by mutableStateOf(flags.capsuleDock())
    internal var inputUi by mutableStateOf(CardInputUi())
    internal var flash by mutableIntStateOf(0)

    /**
     * Uses the platform double-tap timeout and scaled touch slop, so tap timing matches the rest
     * of the system.
     */
    private val taps = DoubleTap(
        ViewConfiguration.getDoubleTapTimeout(),
        ViewConfiguration.get(context).scaledTouchSlop,
    )
    internal var quitConfirm by mutableStateOf(false)

    internal val talk = CapsuleTalk(
        context,
        { (context.applicationContext as MikaApp).voice },
        scope,
        ::onTalk,
    )
    private var note by mutableStateOf<CapsuleNote?>(null)
    internal var thread by mutableStateOf<ChatThread?>(null)
    private var shownTurns = 10
    private val placesOf = HashMap<String, List<String>>()
    private val runStore by lazy { RunStore(context) }
    internal var cardHeight by mutableIntStateOf(0)

    /** The current card height, as a fraction of its panel. */
    private var cardFraction = flags.capsuleCardFraction()
    internal var alpha by mutableStateOf(1f)
    internal var closing by mutableStateOf(false)
    internal var cardOut by mutableStateOf(false)
    private var cardTop by mutableIntStateOf(0)

    internal val ticks = MutableStateFlow(0)
    private val _showing = MutableStateFlow(false)
    /**
     * Read-only view of _showing, so only this class can change it.
     */
    val showing: StateFlow<Boolean> = _showing.asStateFlow()

    /**
     * Looked up from the application object on every access rather than cached.
     */
    internal val keeper: PageKeeper
        get() = (context.applicationContext as MikaApp).pageKeeper

    // ---------------- the card ----------------

    /** Drags the card vertically; on release its height is stored as a fraction. */
    private val cardDrag = object : OverlayDrag {
        override fun start() {
            dragging = true
            dragStartY = cardY
        }

        // Returns before placing if the card window or card area is missing or no start ran; base
        // falls back to the card area when area(false) is null.
        override fun move(dx: Float, dy: Float) {
            val w = cardWindow ?: return
            val a = cardArea() ?: return
            if (!dragging) return
            val base = area(false) ?: a
            w.place(
                OverlayPlacement(
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0,
                    CardDocking.dragY(dragStartY, dy, base, a, cardFull(base), w.height),
                )
            )
        }

        // Clears dragging before checking anything, so a release always ends the drag even when
        // the window or area has gone.
        override fun end(dx: Float, dy: Float) {
            val w = cardWindow
            val a = cardArea()
            val was = dragging
            dragging = false
            if (was && w != null && a != null) {
                val base = area(false) ?: a
                val full = cardFull(base)
                // Recomputes the y from the same inputs as the last move, so the stored fraction
                // matches where the card was last drawn.
                cardFraction = CardDocking.release(
                    CardDocking.dragY(dragStartY, dy, base, a, full, w.height), base, full,
                )
                flags.setCapsuleCardFraction(cardFraction)
                // Re-lays out the card from the new fraction after it is saved.
                place()
            }
        }
    }

    // ---------------- the gesture (pill) ----------------

    /** Drags the pill or bar; on release the pill docks to a side. */
    private val drag = object : OverlayDrag {
        // An early return here leaves dragging false, so the move and release that follow do
        // nothing.
        override fun start() {
            val w = window ?: return
            val a = area() ?: return
            resetTaps()  // a press-drag settles as this move, not a leftover tap pending
            // Stops any snap animation still running, so it does not fight the new drag.
            snap?.cancel()
            wake()
            dragging = true
            dragStartX = CapsuleDocking.dockedX(dock.side, a, w.width)
            dragStartY = placedY
        }

        override fun move(dx: Float, dy: Float) {
            val w = window ?: return
            val a = area() ?: return
            if (!dragging) return
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), a, w.height)
            // The bar is placed centred with x 0, so only the vertical offset changes its
            // position.
            if (isBar()) w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y))
            else w.place(
                OverlayPlacement(
                    Gravity.TOP or Gravity.LEFT,
                    CapsuleDocking.dragX(dragStartX + dx.toInt(), a, w.width),
                    y,
                )
            )
        }

        override fun end(dx: Float, dy: Float) {
            val w = window
            val a = area()
            // Every exit path clears dragging, including the one where the window or area is
            // missing.
            if (!dragging || w == null || a == null) { dragging = false; return }
            dragging = false
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), a, w.height)
            // The bar only moves vertically.
            if (isBar()) {
                // For example, dropping the bar stores a fraction rather than a pixel y, and
                // place() then positions the bar from that fraction.
                barFraction = CapsuleDocking.fraction(y, a, dp(BAR_DP))
                place()
                return
            }
            // The pill docks on whichever side it was dropped, at that height.
            val x = CapsuleDocking.dragX(dragStartX + dx.toInt(), a, w.width)
            val base = area(false) ?: a
            // The docked side and height come from the drop point measured against both the
            // current area and area(false).
            dock = CapsuleDocking.release(x, y, w.width, w.height, a, base)
            flags.setCapsuleDock(dock)
            val side = dock.side
            // Given the drop x and the docked x for the new side, so the pill moves from where it
            // was released to its edge.
            snapTo(x, y, CapsuleDocking.dockedX(side, a, w.width))
        }
    }

    /** Hold-to-talk on the pill: drag to cancel / edit, release to finish. */
    private val talkHold = object : OverlayHold {
        // Starts talk marked byTouch; move, end and cancel act only while talk.byTouch is true, so
        // they never touch a talk that was not started by this hold.
        override fun start(rawX: Float, rawY: Float) = beginTalk(byTouch = true)
        override fun move(rawX: Float, rawY: Float) {
            if (talk.byTouch) talk.move(rawX, rawY, dp(TARGET_SLOP_DP))
        }
        override fun end(rawX: Float, rawY: Float) {
            if (!talk.byTouch) return
            // The drop target comes from the release point, compared with the talk's cancel and
            // edit positions within the touch slop.
            talk.finish(CapsuleVoice.drop(rawX, rawY, talk.cancelAt, talk.editAt, dp(TARGET_SLOP_DP)))
        }
        override fun cancel() { if (talk.byTouch) talk.abort() }
    }

    internal val actions: CardActions = CapsuleControllerActions(this)

    /**
     * Cancels any pending tap job, clears the double-tap tracker and forgets the current touch, so
     * no half-counted tap survives into a drag.
     */
    private fun resetTaps() {
        tapJob?.cancel()
        taps.reset()
        capsuleTouch = null
    }


    // ---------------- startup and rendering ----------------
    /*
     * Drives a floating capsule overlay from live task runs, capsule settings, app visibility, screen
     * lock and the accessibility service. start() merges these sources into one Snapshot stream that
     * render() consumes, and other sources either bump ticks or call refresh. runs() turns each
     * TaskRun's state and activities into a CapsuleRun, and exchange() keeps a per-run Exchange in a
     * map so that each reduction builds on the previous one. render() asks the model for a view, then
     * reuses or opens overlay windows, builds the expanded card and decides whether the capsule wakes
     * or fades.
     */

    /// Starts the collectors that drive the capsule.
    fun start() {
        val screen = DeviceStateWatcher(context) { -1 }
        // Quit changes are combined in only to re-emit the current mode; their value is discarded.
        val mode = combine(
            flags.capsuleModeChanges(),
            flags.quitChanges(),
        ) { m, _ -> m }
        // Every run, setting, visibility, lock, service, tick or kept-page change renders a fresh snapshot.
        scope.launch {
            // The inner combine builds the snapshot with kept = null, and the outer one fills kept
            // from keeper.page, so a page change alone also re-renders. Nothing renders until
            // every source has emitted at least once.
            combine(
                combine(
                    runs(),
                    combine(
                        mode,
                        flags.capsuleIdleOpacityChanges(),
                        flags.capsuleCardScaleChanges(),
                    ) { m, opacity, scale -> Triple(m, opacity, scale) },
                    foreground.visible,
                    screen.locked,
                    ScreenAccessibility.instance,
                ) { runs, (m, opacity, scale), visible, locked, service ->
                    Snapshot(
                        runs = runs,
                        mode = m,
                        idleOpacity = opacity,
                        cardScale = scale,
                        mikaInForeground = visible,
                        locked = locked,
                        service = service,
                        kept = null,
                    )
                },
                ticks,
                keeper.page,
            ) { live, _, page -> live.copy(kept = page) }.collect(::render)
        }
        scope.launch {
            // snapshotFlow reads talk.active as Compose state; each change, including the first
            // read, bumps ticks to force a render.
            snapshotFlow { talk.active }.collect { ticks.value++ }
        }
        scope.launch {
            (context.applicationContext as MikaApp)
                .followUpQueue.changes
                .collect { refresh() }
        }
        scope.launch { tasks.summarizing.collect { refresh() } }
        // Drop everything the capsule tracks for a deleted conversation.
        scope.launch {
            ConversationStore.shared(context).deletions.collect { key -> forget(key) }
        }
        scope.launch {
            val store = ConversationStore.shared(context)
            store.changes.collect { refresh() }
        }
        // A configuration change invalidates the taps, the measured keyboard top and the placement.
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                resetTaps()
                cardImeTop = null
                place()
                // Placement is also repeated from the scope after this callback has returned.
                scope.launch {
                    place()
                }
            }
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        })
    }


    /**
     * Clears any quit confirmation and hides at once, without waiting for the next snapshot.
     */
    fun stopNow() {
        quitConfirm = false
        hide()
    }


    /**
     * Clears any quit confirmation and asks for a fresh render.
     */
    fun resume() {
        quitConfirm = false
        refresh()
    }


    /// The task runs mapped to capsule runs, rebuilt whenever the run list changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun runs(): Flow<List<CapsuleRun>> {
        // previous keeps the last run list between emissions, so runsFlow can keep runs that have
        // just finished and left the list.
        val previous = Ref.ObjectRef<List<TaskRun>>().apply { element = emptyList() }
        return tasks.runs.transformLatest { list -> runsFlow(this, previous, list) }
    }

    /** One run's latest values as a CapsuleRun, its exchange folded from [activities]. */
    internal fun capsuleRun(
        r: TaskRun,
        state: TaskState,
        stage: Takeover.Stage,
        activities: List<RunEvent.Activity>,
        displayId: Int,
        webOpen: Boolean,
    ): CapsuleRun = CapsuleRun(
        key = r.key,
        conversationId = r.conversationId,
        goal = r.goal,
        runId = r.runId.value,
        state = state,
        stage = stage,
        exchange = exchange(r, state, activities),
        displayId = displayId,
        webOpen = webOpen,
        startedAt = startedAt.getOrPut(r.key) { System.currentTimeMillis() },
    )

    /**
     * [runs] built from [all] in the same order, with runs waiting in the takeover queue moved to
     * the front in queue order.
     */
    internal fun queueOrdered(all: List<TaskRun>, runs: List<CapsuleRun>): List<CapsuleRun> {
        val place = all.associate { r -> r.key to (r.takeover?.let { takeoverQueue.ahead(it) } ?: -1) }
        val (waiting, rest) = runs.partition { (place[it.key] ?: -1) >= 0 }
        return waiting.sortedBy { place[it.key] } + rest
    }

    /** The model changed what it shows on its own. */
    private fun onModel() = refresh()

    /** A scheduled model change is due. */
    private fun updateLayout() = refresh()

    /** Talk started, stopped or produced a result. */
    private fun onTalk(drop: CapsuleVoice.Drop?, state: HoldToTalk.State?) {
        syncPanelWindow()
        if (drop != null && state != null) spoken(drop, state)
    }


    /// Folds the run's latest state and activities into its remembered exchange.
    internal fun exchange(r: TaskRun, s: TaskState, acts: List<RunEvent.Activity>): Exchange {
        // A key seen for the first time starts from the run's goal with no activities and Working
        // status.
        val before = exchanges[r.key] ?: Exchange(r.goal, emptyList(), ExchangeStatus.Working, true)
        // Activities are replaced wholesale by acts before reducing. Packages are named through
        // the shared app label cache.
        val it = ChatViewModel.reduce(
            before.copy(activities = acts),
            s,
            ::appLabel,
            toolLabels::label,
        )
        exchanges[r.key] = it
        return it
    }


    private fun render(s: Snapshot) {
        last = s
        val service = s.service
        // A different accessibility service means the old windows are gone.
        if (windowOn != null && windowOn !== service) {
            talk.abort()
            window = null
            cardWindow = null
            panelWindow = null
            windowOn = null
        }
        // Accessibility counts as usable only when a service exists and is not failedOn.
        val inputs = CapsuleInputs(
            s.runs, s.mode, s.mikaInForeground, !s.locked,
            service != null && service !== failedOn, expanded, s.kept,
        )
        // Any view other than Shown falls through to hide(), but nextChangeAt is scheduled either
        // way.
        val shown = model.update(inputs, System.currentTimeMillis()) as? CapsuleView.Shown
        schedule(model.nextChangeAt)
        if (shown != null && service != null) {
            if (shown.kind == CapsuleKind.HandedOver) {
                resetCard()
            }
            this.view = shown
            // A card exists only while expanded; if expanded but no card can be built, the card
            // state is reset.
            card = if (expanded) CapsuleCards.of(model.cardRuns(), follow, idle, s.kept) else null
            if (expanded && card == null) {
                resetCard()
            }
            updateThread(card as? CardView.Chat, s.runs)
            // An open input is closed once the current card offers none.
            if (inputUi.open && card?.let { CapsuleCards.input(it) } == null) {
                closeInput()
            }
            val detail = card as? CardView.Detail
            val keptCard = card as? CardView.Kept
            if (keptCard != null) {
                watchKept(keptCard.page.id)
            } else {
                // A preview is watched only for a detail card whose content shows the screen;
                // otherwise null is passed.
                watchPreview(detail?.takeIf { CapsuleCards.showsScreen(it.content) }?.run?.run?.key)
            }
            // Existing windows are reused; if opening fails, the view and card are cleared and
            // showing turns false.
            val w = window ?: openWindows(service)
            if (w == null) {
                this.view = null
                card = null
                _showing.value = false
                return
            }
            applyDrag()
            place()
            // Only a change in what the capsule looks like wakes it; otherwise it keeps fading.
            val nowLook = listOf(shown.kind, shown.pill, shown.count, shown.needCount)
            // For example, count going from 2 to 3 changes the list, which resets taps and wakes
            // the capsule; an equal list only continues the fade.
            if (nowLook != look) {
                look = nowLook
                resetTaps()
                wake()
            } else {
                fade()
            }
            _showing.value = true
            return
        }
        // Reached when there is no Shown view or no service.
        hide()
    }

    // ---------------- windows and input ----------------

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
        window?.setVisible(s.capsule)
        cardWindow?.setVisible(s.card)
    }


    /** The panel window is shown full screen while talk is active and hidden otherwise. */
    internal fun syncPanelWindow() {
        val w = panelWindow ?: return
        // Full screen is set before showing, and the window is hidden before it leaves full
        // screen.
        if (talk.active) {
            w.setFullScreen(true)
            w.setVisible(true)
        } else {
            w.setVisible(false)
            w.setFullScreen(false)
        }
    }


    internal fun openInput() {
        // A second call while open changes nothing.
        if (inputUi.open) return
        // The card window takes focus so the keyboard can type into it.
        cardWindow?.setFocusable(true)
        inputUi = inputUi.copy(open = true)
    }


    /** Clear in-flight input state without starting a send. */
    internal fun closeInput() {
        if (!inputUi.open) return
        inputUi = inputUi.copy(open = false)
        cardWindow?.setFocusable(false)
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
        cardWindow?.setFocusable(false)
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

    // ---------------- captures and the idle chat ----------------
    /*
     * Drives the floating card: whether it is expanded, which conversation it follows, its idle chat,
     * and screen captures taken with the card hidden. captureScreen needs the accessibility service
     * and both overlay windows set. It closes the input, gets share permission for each source app,
     * captures while the card is hidden, then checks the sources again before returning. The capturing
     * flag is shared by previewScreen and captureForCard so taps during a capture are dropped. startIn
     * hands text to TaskService and moves the card to that conversation.
     */

    internal fun previewScreen() {
        // no view means nothing to preview, and a running capture wins over a preview
        val v = view ?: return
        if (capturing) return
        scope.launch { previewScreen(v) }
    }


    /** capture the screen and attach it to the input sheet if the card is still expanded. fire-and-forget: a failed capture puts nothing up */
    internal fun captureForCard() {
        if (capturing) return
        scope.launch {
            val shot = captureScreen() ?: return@launch
            // the thumbnail is built off the main thread
            val thumb = withContext(Dispatchers.Default) { thumbOf(shot) }
            // expanded is checked after the suspend points because the card may have collapsed
            // meanwhile; the new pending screen replaces any earlier one
            if (expanded) inputUi = inputUi.copy(screen = PendingScreen(shot, thumb))
        }
    }


    /**
      * capture the foreground screen with the card hidden, asking to share any
      * source app that isn't allowed yet. null when there is no overlay, a source
      * can't be shared, or the sources changed during the capture.
      */
    internal suspend fun captureScreen(): CapturedScreen? {
        // hides the card around a capture so it is not read as ours
        suspend fun <T> OverlayWindow.hidden(block: suspend () -> T): T =
            if (height > 0) hiddenWhile(block) else block()

        // these early returns come before capturing is set, so they leave the flag untouched
        val overlay = windowOn ?: return null
        val window = window ?: return null
        val cardWindow = cardWindow ?: return null
        // set before the try so the finally clears it on every return and on exceptions
        capturing = true
        try {
            // close the input and give the ime up to 700ms to go down first
            if (inputUi.open) {
                closeInput()
                // polls every 30ms; after 700ms the capture goes ahead even if the ime is still up
                withTimeoutOrNull(700) { while (cardImeTop != null) delay(30) }
            }

            val appAccess = (context.applicationContext as MikaApp).appAccess
            val sources = MainScreenCapture.sourcePackages(overlay) ?: return null
            // our own package among the sources would put the card in the shot, so the capture is
            // refused
            if (sources.contains(context.packageName)) return null
            if (!appAccess.current().available) return null

            // each source not yet shareable is asked for, and one refusal ends the capture; with sources
            // a and b where only a is allowed, refusing b returns null
            for (source in sources) {
                if (appAccess.current().canShare(source)) continue
                val ok = requestScreenShare(overlay, appAccess, source, appLabel(source))
                if (!ok) return null
            }
            val capture = window.hidden { captureFrom(cardWindow, overlay, sources, appAccess) }
                ?: return null
            val shot = capture.first
            val read = capture.second

            // the shot is thrown away if the sources changed or lost permission during the capture; only
            // an Ok shot holds a bitmap to recycle
            if (MainScreenCapture.sourcePackages(overlay) != sources ||
                sources.any { !appAccess.current().canShare(it) }
            ) {
                (shot as? ScreenAccessibility.MainShot.Ok)?.bitmap?.recycle()
                return null
            }
            // flash and wake run only after a capture passes the recheck
            flash++
            wake()

            val area = overlay.overlays().area()
            val built =
                MainScreenCapture.build(overlay, shot, read, area.insetTop, area.insetBottom) {
                    ConfirmationNotifier.appLabel(context, it)
                }
            // a source may have changed or lost its share permission during the build
            if (sources.any { !appAccess.current().canShare(it) } ||
                MainScreenCapture.sourcePackages(overlay) != sources
            ) {
                return null
            }
            // any result other than Captured, or one without a shot, gives null
            val res = built as? MainScreenCapture.Result.Captured ?: return null
            val shotImg = res.shot ?: return null
            return CapturedScreen(shotImg.jpeg, shotImg.screen, sources)
        } finally {
            capturing = false
        }
    }


    /**
     * Takes the main screen's shot and its reading with the card window hidden as well (the pill
     * is already hidden by the caller). Null when a source may no longer be shared by then.
     */
    private suspend fun captureFrom(
        card: OverlayWindow,
        overlay: ScreenAccessibility,
        sources: Collection<String>,
        appAccess: AppAccessStore,
    ): Pair<ScreenAccessibility.MainShot, MainScreenCapture.Read>? = card.hiddenWhile<Pair<ScreenAccessibility.MainShot, MainScreenCapture.Read>?> {
        if (sources.any { !appAccess.current().canShare(it) }) return@hiddenWhile null
        val read = MainScreenCapture.read(overlay)
        overlay.takeMainShot() to read
    }

    /** start a task in a conversation and have the card follow it. the idle card
      *  moves to that conversation, keeping its title if it was already there and
      *  otherwise titled from the text. */
    private fun startIn(conversationId: String, text: String) {
        TaskService.start(context, text, conversationId)
        follow = conversationId
        // only an idle card that already exists is moved; a null idle stays null
        idle = idle?.let {
            CardView.Chat(
                conversationId,
                title = if (it.target == conversationId) it.title else ScreenCopy.plain(text),
            )
        }
    }


    /** makes way for teaching: collapses the card if it is expanded */
    fun yieldToTeaching() {
        if (expanded) collapse()
    }


    private fun openIdle() {
        scope.launch {
            // the idle chat is loaded before open so the card shows it when it appears
            idle = loadIdle()
            open()
            refresh()
        }
    }

    // ---------------- thread, fade and previews ----------------
    /*
     * Drives the floating capsule and its chat card. It loads the idle chat and a chat's past turns
     * from ConversationStore on the IO dispatcher, merges them with live runs into a thread, and
     * pushes results out through setThread, setAlpha and setPreview. Each coroutine (thread load,
     * fade, keyboard watch, preview, tick) lives in one field and is cancelled before being replaced,
     * so only the latest of each runs. updateThread sets threadOf, loadPast later fills past and
     * pastTitle, and rebuildThread produces a thread only once both are set.
     */

    /**
     * Any failure while reading the store yields a card with no chat. A chat's title falls back to
     * its first turn's user text, or null when neither exists.
     */
    internal suspend fun loadIdle(): CardView.Chat = withContext(Dispatchers.IO) {
        runCatching {
            val store = ConversationStore.shared(context)
            val recent = store.list().firstOrNull()?.let {
                CardView.Chat(it.id, title = it.title?.let(ScreenCopy::plain))
            }
            CapsuleIdle.chat(store.currentChat(), recent) { id ->
                ScreenCopy.plain(
                    store.title(id) ?: store.turns(id).firstOrNull()?.userText
                    ?: return@chat null,
                )
            }
        }.getOrElse { CardView.Chat(null) }
    }


    /** The thread for the card's chat: its past turns plus a live tail of its runs. */
    private fun updateThread(chat: CardView.Chat?, runs: List<CapsuleRun>) {
        val id = chat?.target
        // A chat without a target gets an empty thread, while no chat at all clears it; either way
        // all thread state resets.
        if (id == null) {
            threadJob?.cancel()
            threadOf = null
            past = null
            threadMark = null
            shownTurns = 10
            this.thread = chat?.let { ChatThread(emptyList()) }
            return
        }

        // Reload past turns only when this chat's runs or their activity change.
        val mark = runs.filter { it.conversationId == id }
            .map { it.key to TaskService.isActive(it.state) }
        // Clearing past and the shown thread keeps the previous chat's turns from showing under
        // the new one.
        if (id != threadOf) {
            threadOf = id
            past = null
            shownTurns = 10
            this.thread = null
        }
        if (mark != threadMark) {
            threadMark = mark
            loadPast(id)
        }
        rebuildThread()
    }


    internal fun rebuildThread() {
        val id = threadOf ?: return
        // Nothing is built until loadPast has delivered turns.
        val turns = past ?: return
        val thread = CapsuleThreads.build(
            past = turns,
            panels = shownTurns,
            live = CapsuleThreads.liveTail(model.cardRuns(), id, turns.mapNotNull { it.turn.runId }.toSet()),
            summarizing = tasks.summarizing.value,
            places = { CapsuleThreads.places(it.run.exchange?.activities.orEmpty(), ::appLabel) },
        )
        // A stored chat title replaces the one the builder chose.
        this.thread = pastTitle?.let { thread.copy(title = it) } ?: thread
    }


    internal fun loadPast(id: String) {
        threadJob?.cancel()
        // Copies taken on the calling thread, so the IO block never reads fields that may change
        // meanwhile.
        val knownPlaces = HashMap(placesOf)
        val panels = shownTurns
        threadJob = scope.launch {
            val (fresh, resolved) = withContext(Dispatchers.IO) {
                val turns = ConversationStore.shared(context).turns(id)
                val found = HashMap<String, List<String>>()
                // Places are resolved only for the turns that will be shown.
                for (turn in turns.takeLast(panels)) {
                    val runId = turn.runId ?: continue
                    if (runId !in knownPlaces) found[runId] = placesIn(runId)
                }
                turns to found
            }
            val title = withContext(Dispatchers.IO) { ConversationStore.shared(context).title(id) }
            placesOf.putAll(resolved)
            // Places are cached even when the chat changed meanwhile, but the turns are dropped if
            // a newer chat took over.
            if (threadOf != id) return@launch
            pastTitle = title
            past = fresh.map { turn -> PastTurn(turn, turn.runId?.let { placesOf[it] } ?: emptyList()) }
            rebuildThread()
        }
    }


    /** Shows ten more past turns. */
    internal fun loadEarlier() {
        // Does nothing when every past turn already fits, for example 8 turns with 10 shown.
        if (threadOf == null || (past?.size ?: 0) <= shownTurns) return
        shownTurns += 10
        loadPast(threadOf!!)
    }


    /** A run's activities folded to readable places; empty if they can't be read. */
    internal fun placesIn(runId: String): List<String> = runCatching {
        // Only Activity events count; any failure reading the run store gives an empty list.
        CapsuleThreads.places(runStore.events(runId).filterIsInstance<RunEvent.Activity>()) {
            ConfirmationNotifier.appLabel(context, it)
        }
    }.getOrDefault(emptyList())


    private fun watchIme(service: ScreenAccessibility) {
        imeJob?.cancel()
        imeJob = scope.launch {
            service.inputFocus()
                .map { it?.top }
                .distinctUntilChanged()
                .collect { top ->
                    // The card always moves above the keyboard; the capsule only as the bar.
                    imeTop = if (isBar()) top else null
                    cardImeTop = top
                }
        }
    }


    private fun schedule(at: Long?) {
        tick?.cancel()
        tick = at?.let { t ->
            scope.launch {
                // A time already past gives a delay of zero or less, which returns at once; a null
                // time only cancels.
                delay(t - System.currentTimeMillis())
                updateLayout()
            }
        }
    }


    private fun wake() {
        lastActive = System.currentTimeMillis()
        fade()
    }


    /** Dims an idle capsule. Any action [wake]s it. */
    internal fun fade() {
        fadeJob?.cancel()
        val view = this.view ?: return

        // Example: after 1200 ms idle the alpha is set now and fade runs again in 1800 ms; from
        // 3000 ms idle on it stops rescheduling.
        val idle = System.currentTimeMillis() - lastActive
        val target = if (expanded) {
            1f
        } else {
            CapsuleFade.alpha(
                view.kind,
                view.needCount,
                view.pill,
                idle,
                (last?.idleOpacity ?: CapsuleIdleOpacity.DEFAULT).alpha,
            )
        }
        alpha = target
        if (expanded || idle >= 3_000) return
        fadeJob = scope.launch {
            delay(3_000 - idle)
            fade()
        }
    }


    /** Follows the live preview of the run with [key]; null or an unknown run shows none. */
    private fun watchPreview(key: String?) {
        // The same key leaves the running watch untouched.
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        previewJob = null
        preview = null
        zoomed = false
        // The preview and zoom are already cleared above, so a null key or unknown run leaves the
        // dock empty.
        val run = key?.let(::runFor) ?: return
        previewJob = scope.launch {
            RunPreviews.flow(run, runStore, keeper, scope)
                // Frame work runs off the main thread.
                .flowOn(Dispatchers.Default)
                .collect { preview = it }
        }
    }


    /** Shows the keeper's frames in the dock for kept snapshot [id]. */
    private fun watchKept(id: Long) {
        // Kept snapshots share previewKey with run keys, so switching between the two restarts the
        // watch.
        val key = "kept:$id"
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        preview = null
        zoomed = false
        previewJob = scope.launch {
            keeper.frames()
                .filterNotNull()
                // Drops frames that look the same as the last one.
                .previewFrames { a, b -> sameFrame(a, b) }
                // Frame work runs off the main thread.
                .flowOn(Dispatchers.Default)
                .collect { preview = it }
        }
    }


    /** The dock's layout area on screen, lifted above [at] when [ime]. */
    private fun area(
        ime: Boolean = true,
        at: Int? = imeTop,
    ): DockArea? = windowOn?.overlays()?.area()?.let {
        val room = room()
        // The same shadow room is passed to both the area and the keyboard lift.
        val area = DockArea.of(it, dp(12), dp(8), room)
        if (ime) area.above(at, dp(8), room) else area
    }


    /** [area] for the chat card, above the card's own keyboard top. */
    private fun cardArea(): DockArea? = area(at = cardImeTop)


    private fun room() = dp(capsuleShadowRoom.toInt())


    /**
     * The capsule counts as the bar only when its view kind is HandedOver; with no view it is not.
     */
    private fun isBar(): Boolean = this.view?.kind == CapsuleKind.HandedOver

    // ---------------- placement, voice and taps ----------------
    /*
     * Runs a floating capsule overlay and its companion card window. It positions both on screen,
     * attaches drag and press-and-hold gestures, and turns taps, voice input and short notes into
     * opening, expanding or sending to a card. Placement always does the card first, and pauses while
     * a drag or snap animation owns the capsule's position. Voice input can load idle chat content in
     * parallel through talkIdle, which spoken() takes before it sends or edits the text. One
     * replaceable coroutine clears each note, and a tap either dismisses a note, feeds the double-tap
     * detector, or expands at once.
     */

    /**
     * Places the card, then the capsule: centred at barFraction in bar mode, otherwise on the dock
     * side at the dock fraction.
     */
    internal fun place() {
        val w = window ?: return
        // A drag or snap sets x and y itself, and placing now would make the capsule jump against
        // it.
        if (dragging || snap?.isRunning == true) return
        val a = area() ?: return
        // The card first, so the capsule is placed against where it actually is.
        placeCard()
        // A window not yet measured reports a small height, so at least 56dp is used when fitting
        // it.
        val h = w.height.coerceAtLeast(dp(56))
        if (isBar()) {
            placedY = CapsuleDocking.fitY(
                CapsuleDocking.y(barFraction, a, dp(64)),
                a,
                h,
            )
            w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, placedY))
            return
        }
        val d = dock
        // The y comes from area(false), or from a when that is null, and is then fitted again into
        // a, so the spot is derived from one area but always lands inside the current one.
        val base = area(false) ?: a
        val natural = CapsuleDocking.fitY(
            CapsuleDocking.y(d.fraction, base, dp(56)),
            base,
            h,
        )
        placedY = CapsuleDocking.fitY(natural, a, h)
        val side = if (d.side == DockSide.Left) Gravity.LEFT else Gravity.RIGHT
        w.place(
            OverlayPlacement(
                Gravity.TOP or side,
                CapsuleDocking.edgeOffset(d.side, a),
                placedY,
            )
        )
    }


    /**
     * Recomputes the card's maximum height, then places the card centred at cardFraction and
     * mirrors the result into cardTop.
     */
    private fun placeCard() {
        val w = cardWindow ?: return
        val c = card ?: return
        val a = cardArea() ?: return
        windowOn?.overlays()?.area()?.let {
            cardHeight = CardDocking.maxHeight(it.height, a, room())
        }
        val base = area(false) ?: a
        // A chat card is expected to fill cardHeight plus both margins (600 with a 16px margin
        // gives 632); others use 56dp, and the larger of this and the real height is used.
        val expected = if (c is CardView.Chat) cardHeight + room() * 2 else dp(56)
        cardY = CardDocking.y(cardFraction, base, a, cardFull(base), maxOf(w.height, expected))
        cardTop = cardY
        w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, cardY))
    }


    /** Full height of the card column, including its margins. */
    private fun cardFull(base: DockArea): Int =
        CardDocking.maxHeight(windowOn?.overlays()?.area()?.height ?: 0, base, room()) + room() * 2


    /**
     * Re-attaches all gestures; it must run again whenever cardHandle, zoom or talk availability
     * changes.
     */
    internal fun applyDrag() {
        window?.draggable(drag)
        val talkable = canTalk()
        // Talking is ended as soon as it is no longer allowed, so a recording never outlives its
        // panel.
        if (!talkable && talk.active) talk.abort()
        // Holding the capsule starts voice input.
        window?.holdable(if (talkable) talkHold else null, 400L)
        // A zoomed card does not drag.
        cardWindow?.draggable(cardDrag, cardHandle.takeUnless { zoomed } ?: Rect())
    }


    internal fun onHandle(r: Rect?) {
        // An unchanged handle skips re-attaching the gestures.
        if (r == cardHandle) return
        cardHandle = r
        applyDrag()
    }


    /**
     * Animates x from fromX to toX over 220ms with left gravity at a fixed y, then place()
     * re-anchors to the dock side; with animations off or no x change it places at once.
     */
    private fun snapTo(fromX: Int, y: Int, toX: Int) {
        val w = window ?: return
        placedY = y
        if (!animationsOff(context) && fromX != toX) {
            snap = ValueAnimator.ofInt(fromX, toX).setDuration(220L).apply {
                addUpdateListener {
                    w.place(OverlayPlacement(Gravity.TOP or Gravity.LEFT, it.animatedValue as Int, y))
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        snap = null
                        place()
                    }
                })
                start()
            }
            return
        }
        place()
    }


    internal fun swapSide() {
        resetTaps()
        // The new side is saved to flags, so it persists before the capsule moves.
        dock = dock.copy(side = if (dock.side == DockSide.Left) DockSide.Right else DockSide.Left)
        flags.capsuleDock = dock
        place()
    }


    internal fun canTalk(): Boolean =
        panelWindow != null && !isBar() &&
            (context.applicationContext as MikaApp).speech.choice.value != SpeechChoice.Off


    /**
     * A second toggle sends a talk that the toggle started; a talk started by touch blocks a new
     * start in beginTalk, so the toggle does nothing then.
     */
    internal fun toggleTalk() {
        if (talk.active && !talk.byTouch && !talk.released) {
            talk.finish(CapsuleVoice.Drop.Send)
        } else {
            beginTalk(false)
        }
    }


    private fun beginTalk(byTouch: Boolean) {
        val v = view ?: return
        if (capturing || (talk.active && !talk.released) || !canTalk()) return
        resetTaps()
        wake()
        clearNote()
        // An idle capsule has no card yet; load one while the user talks.
        val loading = if (v.kind == CapsuleKind.Idle) scope.async { loadIdle() } else null
        when (talk.begin(CapsuleVoice.title(CapsuleCards.of(model.cardRuns(), follow, idle)), byTouch)) {
            CapsuleTalk.Begin.Started -> {
                // Any earlier load is cancelled so that spoken() awaits only this gesture's load.
                talkIdle?.cancel()
                talkIdle = loading
                loading?.let {
                    scope.launch {
                        val fresh = it.await()
                        if (fresh != idle) {
                            idle = fresh
                            refresh()
                        }
                    }
                }
            }
            CapsuleTalk.Begin.NoPermission -> {
                loading?.cancel()
                showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, 3500L)
            }
            is CapsuleTalk.Begin.Unavailable -> {
                loading?.cancel()
                showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, 3500L)
            }
        }
    }


    /**
     * Takes talkIdle and clears it, so each load is consumed or cancelled by exactly one result.
     */
    internal fun spoken(drop: CapsuleVoice.Drop, state: HoldToTalk.State) {
        val idleJob = talkIdle
        talkIdle = null
        when (state) {
            is HoldToTalk.State.Done -> scope.launch {
                // Waiting for the load means a send made from the idle capsule targets the freshly
                // loaded chat.
                idleJob?.await()?.let { idle = it }
                if (drop == CapsuleVoice.Drop.Send) sendSpoken(state.text) else editSpoken(state.text)
            }
            is HoldToTalk.State.Problem -> {
                idleJob?.cancel()
                when (val why = state.why) {
                    // A null reason means nothing was recognised, which gets a shorter note that
                    // does not open Mika.
                    null -> showNote(VoiceCopy.NO_MATCH, CapsuleKind.Failed, false, 2000L)
                    SpeechFailure.NoPermission ->
                        showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, 3500L)
                    is SpeechFailure.Unavailable ->
                        showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, 3500L)
                    else -> showNote(VoiceCopy.failure(why), CapsuleKind.Failed, false, 3500L)
                }
            }
            else -> idleJob?.cancel()
        }
    }


    /**
     * Submits into the current target card when it accepts input and shows a 1.5s sent note;
     * otherwise opens the card with the text prefilled.
     */
    internal fun sendSpoken(text: String) {
        val target = CapsuleCards.of(model.cardRuns(), follow, idle)
        val kind = target?.let { CapsuleCards.input(it) }?.kind
        if (target != null && kind != null) {
            submit(target, kind, text, CapsuleCards.conversationOf(target), inputUi.followUpMode)
            showNote(CapsuleVoice.sent(kind, text), CapsuleKind.Done, false, 1500L)
            refresh()
            return
        }
        // Nothing to answer into: open the card with the text in its box.
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
    }


    internal fun editSpoken(text: String) {
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
        // The input box opens only when the card has an input to put the text in.
        if (card?.let { CapsuleCards.input(it) } != null) openInput()
    }


    /**
     * A new note cancels the old timer, so it lasts its full time: one shown at 0ms for 3500ms,
     * then another at 1000ms for 1500ms, clears at 2500ms.
     */
    private fun showNote(text: String, kind: CapsuleKind, opensMika: Boolean, ms: Long) {
        resetTaps()
        noteCount++
        note = CapsuleNote(text, kind, opensMika, noteCount)
        wake()
        noteJob?.cancel()
        noteJob = scope.launch {
            delay(ms)
            note = null
        }
    }


    private fun clearNote() {
        noteJob?.cancel()
        note = null
    }


    /**
     * A tap first dismisses any note, opening Mika when that note asks for it.
     */
    internal fun tapCapsule() {
        val n = note
        clearNote()
        if (n != null) {
            resetTaps()
            if (n.opensMika) open(null)
            return
        }
        val touch = capsuleTouch
        // The stored touch is used once, so a later tap without a new touch expands directly.
        capsuleTouch = null
        val age = touch?.let { SystemClock.uptimeMillis() - it.at }
        // The touch counts only if it happened within the tap timeout: with 300ms, a touch 120ms
        // ago goes to tap(), while a negative age does not.
        if (touch != null && age != null && age in 0L..taps.timeoutMs) {
            tap(touch)
            return
        }
        resetTaps()
        expand()
    }


    private fun tap(touch: Touch) {
        if (capturing) return
        when (taps.tap(touch.at, touch.x, touch.y, touch.source)) {
            DoubleTap.Tap.Double -> {
                tapJob?.cancel()
                previewScreen()
            }
            DoubleTap.Tap.First -> {
                tapJob?.cancel()
                // A single tap expands only once no second tap followed.
                tapJob = scope.launch {
                    delay(taps.timeoutMs)
                    if (taps.settle(SystemClock.uptimeMillis())) expand()
                }
            }
        }
    }


    /**
     * An idle capsule opens its idle view; otherwise the card opens at once and the idle chat
     * reloads in the background.
     */
    internal fun expand() {
        val v = view ?: return
        if (v.kind == CapsuleKind.Idle) {
            openIdle()
            return
        }
        open()
        refresh()
        scope.launch {
            val fresh = loadIdle()
            if (fresh != idle) {
                idle = fresh
                refresh()
            }
        }
    }


    internal fun open() {
        if (!expanded) {
            anchorY = placedY + (window?.height ?: 0) / 2
        }
        expanded = true
        closing = false
        syncWindowVisibility()
    }


    /**
     * The first outside touch only unzooms, and a second one collapses the card.
     */
    internal fun outside() {
        if (zoomed) {
            zoom(false)
        } else if (expanded) {
            collapse()
        }
    }


    internal fun freshChat(fresh: Boolean) {
        // A null idle stays null, so there is nothing to mark.
        idle = idle?.copy(fresh = fresh)
        refresh()
    }

    // ---------------- overlays and labels ----------------
    /*
     * Composes the floating capsule, its expandable task card and a voice panel as overlay content,
     * and supplies the card with task runs, app labels, ticking elapsed clocks and a way to open the
     * conversation. The card reads its scale from the last snapshot and scales its density to match.
     * Its transform origin is computed from the anchor's position relative to the card's top.
     * Collapsing takes one of two paths: an immediate reset, or an exit animation that ends in
     * closed().
     */

    // With animations on, the card plays its exit first and closed() finishes the reset.
    internal fun collapse() {
        // Input is closed before the closing check, so a repeated collapse during the exit
        // animation still closes it; on the animated path only window visibility is synced and the
        // reset waits for closed().
        if (!expanded) return
        closeInput()
        if (closing) return
        if (!animationsOff(context) && card != null) {
            closing = true
            syncWindowVisibility()
            return
        }
        resetCard()
        refresh()
    }


    internal fun closed() {
        // Calls are ignored unless a collapse is in progress, so an exit callback arriving at any
        // other time leaves the card alone.
        if (!closing) return
        resetCard()
        refresh()
    }


    @Composable
    private fun CardOverlay() {
        val card = card ?: return
        MikaTheme(reduceMotion = animationsOff(context)) {
            // Shrink the composition's density to apply the chosen card scale.
            val scale = last?.cardScale ?: CapsuleCardScale.DEFAULT
            CompositionLocalProvider(
                LocalDensity provides zoomed(LocalDensity.current, scale.factor),
                LocalCapsuleCardScale provides scale,
            ) {
                CardOverlayContent(this@CapsuleController, card)()
            }
        }
    }


    // Transform origin for the card: horizontally at the capsule's dock side,
    // vertically at the anchor's position within the card.
    internal fun cardOrigin(size: Size): TransformOrigin {
        // Example: anchorY 300, cardTop 100 and height 400 give 0.5; an anchor above the card
        // clamps to 0, and a zero height skips the division.
        val y = if (size.height > 0f) {
            ((anchorY - cardTop) / size.height).coerceIn(0f, 1f)
        } else 0f
        return TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, y)
    }


    /**
     * Returns the first run in the current list whose key matches, or null.
     */
    internal fun runFor(key: String): TaskRun? = tasks.runs.value.firstOrNull { it.key == key }


    // The voice panel, placed between the capsule window's edges inset by room().
    @Composable
    private fun VoicePanelOverlay() {
        if (!talk.active) return
        val area = windowOn?.overlays()?.area()
        val top = placedY + room()
        // Coerced to at least top, so a window shorter than twice room() never produces an
        // inverted panel.
        val bottom = placedY + (window?.height ?: 0) - room()
        MikaTheme(reduceMotion = animationsOff(context)) {
            CapsuleVoicePanel(
                controller = talk,
                topY = top,
                bottomY = bottom.coerceAtLeast(top),
                insetTop = area?.insetTop ?: 0,
                insetBottom = area?.insetBottom ?: 0,
            )
        }
    }


    @Composable
    private fun CapsuleOverlay() {
        val current = view ?: return
        // The capsule stays hidden while the card is out, and comes back as soon as the card
        // starts closing.
        if (card != null && cardOut && !closing) return
        val bubble = note
        // A pending note replaces the subtitle unless the capsule shows HandedOver; counts are
        // zeroed, and the negated note id becomes taskKey.
        val displayed = if (bubble != null && current.kind != CapsuleKind.HandedOver) {
            current.copy(
                kind = bubble.kind,
                subtitle = bubble.text,
                detail = null,
                done = 0,
                total = 0,
                fromNote = true,
                taskKey = -bubble.id,
            )
        } else current
        // The mouth stays open only while talk is active and not yet released.
        val mouthOpen = talk.active && !talk.released
        MikaTheme(reduceMotion = animationsOff(context)) {
            OverlayMotion(
                visible = true,
                transformOrigin = { TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, 0.5f) },
                onExited = {},
            ) {
                CapsuleOverlayContent(this@CapsuleController, bubble, displayed, mouthOpen)()
            }
        }
    }


    // Elapsed-time label for a running subtask that keeps ticking. Keying produceState
    // on startedAt restarts the ticker if the timestamp is replaced.
    @Composable
    internal fun elapsed(startedAt: Long?): String? {
        if (startedAt == null) return null
        // Updates now once a second; with startedAt 65 s ago, the label is ChatCopy.clock(65000).
        val now by produceState(System.currentTimeMillis(), startedAt) {
            while (true) {
                delay(1_000L)
                value = System.currentTimeMillis()
            }
        }
        return ChatCopy.clock(now - startedAt)
    }


    internal fun open(conversationId: String?) {
        // Failures to start the activity are logged and swallowed rather than rethrown.
        runCatching {
            context.startActivity(TaskService.openAppIntent(context, conversationId))
        }.onFailure {
            Log.w("MikaCapsule", "could not open Mika from capsule", it)
        }
    }


    /**
     * Lookups go through the shared appLabels map, so ConfirmationNotifier resolves each package
     * only once.
     */
    internal fun appLabel(pkg: String) = appLabels.getOrPut(pkg) {
        ConfirmationNotifier.appLabel(context, pkg)
    }


    /**
     * Unrecognised reasons return null rather than a label.
     */
    internal fun reasonLabel(reason: String): String? = when (reason) {
        "payment" -> context.getString(R.string.takeover_reason_payment)
        "login" -> context.getString(R.string.takeover_reason_login)
        "captcha" -> context.getString(R.string.takeover_reason_captcha)
        "access_blocked" -> context.getString(R.string.takeover_reason_access_blocked)
        else -> null
    }


    /**
     * Converting to Int truncates; 3 dp at density 2.75 gives 8.25, which becomes 8.
     */
    internal fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics,
    ).toInt()

    // ---------------- state records ----------------
    /*
     * Two immutable data classes hold one capsule state snapshot and one touch record, so changing
     * state means building a new instance, for example with copy. A Snapshot needs only runs, mode,
     * foreground, lock and service; kept starts as null, and opacity and card scale fall back to
     * their DEFAULT values.
     */
    /**
     * 胶囊的状态快照：运行列表、模式、前台与锁屏状态、无障碍服务、保留页面及外观设置。
     */
    internal data class Snapshot(
        val runs: List<CapsuleRun>,
        val mode: CapsuleMode,
        val mikaInForeground: Boolean,
        val locked: Boolean,
        val service: ScreenAccessibility?,
        val kept: KeptPage? = null,
        val idleOpacity: CapsuleIdleOpacity = CapsuleIdleOpacity.DEFAULT,
        val cardScale: CapsuleCardScale = CapsuleCardScale.DEFAULT,
    )

    /** 一次触摸记录：时间戳、坐标与来源。 */
    private data class Touch(
        val at: Long,
        val x: Float,
        val y: Float,
        val source: Int,
    )

    /**
     * BAR_DP and TARGET_SLOP_DP are passed through dp() in the drag and hold handlers above; names
     * ending in _MS hold millisecond durations.
     */
    private companion object {
        const val BAR_DP = 64
        const val EDGE_MARGIN_DP = 12
        const val IME_GONE_MS = 700L
        const val IME_POLL_MS = 30L
        const val IME_SHRINK_JUMP_DP = 120
        const val NOTE_LONG_MS = 3500L
        const val NOTE_SENT_MS = 1500L
        const val NOTE_SHORT_MS = 2000L
        const val PILL_DP = 56
        const val ROTATE_SETTLE_MS = 300L
        const val SNAP_MS = 220L
        const val TAG = "MikaCapsule"
        const val TARGET_SLOP_DP = 14
        const val TOP_GAP_DP = 8
    }
}
