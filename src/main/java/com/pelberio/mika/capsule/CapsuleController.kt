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

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Gravity
import android.view.ViewConfiguration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.OverlayDrag
import com.pelberio.mika.cap.phone.a11y.OverlayHold
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.task.QueuedFollowUp
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ToolLabels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The capsule: one floating surface that is a small pill and, when opened, a card. */
class CapsuleController(
    private val context: Context,
    private val tasks: TaskCenterState,
    private val foreground: AppForeground,
    private val takeoverQueue: TakeoverQueue,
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

    private var cardHandle: Rect? = null
    private var cardImeTop: Int? = null
    private var imeTop: Int? = null
    private var imeJob: Job? = null
    private var expanded = false
    private var capturing = false

    private var pastTitle: String? = null
    private var past: List<PastTurn>? = null
    private var threadOf: String? = null
    private var threadJob: Job? = null
    private var threadMark: Any? = null
    private var follow: String? = null
    private var idle: CardView.Chat? = null
    private var talkIdle: Deferred<CardView.Chat>? = null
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
    private val model = CapsuleModel(::onModel)
    private val flags = FeatureFlags.get(context)
    /**
     * Built on first access, not when the controller is constructed.
     */
    private val toolLabels by lazy { ToolLabels(knownTools()) }
    private val appLabels = HashMap<String, String>()
    private val exchanges = HashMap<String, Exchange>()

    /**
     * These delegates are Compose state, so any composable that reads them recomposes when they
     * are assigned.
     */
    private var view by mutableStateOf<CapsuleView.Shown?>(null)
    private var card by mutableStateOf<CardView?>(null)
    private var followUps by mutableStateOf<List<QueuedFollowUp>>(emptyList())
    private var preview by mutableStateOf<Bitmap?>(null)
    private var zoomed by mutableStateOf(false)
    /**
     * Starts from the saved dock and is saved again on every pill release, so the side and height
     * carry over between sessions.
     */
    private var dock by mutableStateOf(flags.capsuleDock())
    private var inputUi by mutableStateOf(CardInputUi())
    private var flash by mutableIntStateOf(0)

    /**
     * Uses the platform double-tap timeout and scaled touch slop, so tap timing matches the rest
     * of the system.
     */
    private val taps = DoubleTap(
        ViewConfiguration.getDoubleTapTimeout(),
        ViewConfiguration.get(context).scaledTouchSlop,
    )
    private var quitConfirm by mutableStateOf(false)

    private val talk = CapsuleTalk(
        context,
        { (context.applicationContext as MikaApp).voice },
        scope,
        ::onTalk,
    )
    private var note by mutableStateOf<CapsuleNote?>(null)
    private var thread by mutableStateOf<ChatThread?>(null)
    private var shownTurns = 10
    private val placesOf = HashMap<String, List<String>>()
    private val runStore by lazy { RunStore(context) }
    private var cardHeight by mutableIntStateOf(0)

    /** The current card height, as a fraction of its panel. */
    private var cardFraction = flags.capsuleCardFraction()
    private var alpha by mutableStateOf(1f)
    private var closing by mutableStateOf(false)
    private var cardOut by mutableStateOf(false)
    private var cardTop by mutableIntStateOf(0)

    private val ticks = MutableStateFlow(0)
    private val _showing = MutableStateFlow(false)
    /**
     * Read-only view of _showing, so only this class can change it.
     */
    val showing: StateFlow<Boolean> = _showing.asStateFlow()

    /**
     * Looked up from the application object on every access rather than cached.
     */
    private val keeper: PageKeeper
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

    private val actions = object : CardActions {
    }

    /**
     * Cancels any pending tap job, clears the double-tap tracker and forgets the current touch, so
     * no half-counted tap survives into a drag.
     */
    private fun resetTaps() {
        tapJob?.cancel()
        taps.reset()
        capsuleTouch = null
    }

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
