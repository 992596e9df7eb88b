/*
 * Runs a floating capsule overlay and its companion card window. It positions both on screen,
 * attaches drag and press-and-hold gestures, and turns taps, voice input and short notes into
 * opening, expanding or sending to a card. Placement always does the card first, and pauses while
 * a drag or snap animation owns the capsule's position. Voice input can load idle chat content in
 * parallel through talkIdle, which spoken() takes before it sends or edits the text. One
 * replaceable coroutine clears each note, and a tap either dismisses a note, feeds the double-tap
 * detector, or expands at once.
 */
package com.pelberio.mika.capsule

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.OverlayDrag
import com.pelberio.mika.cap.phone.a11y.OverlayHold
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.VoiceCopy
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CapsuleController(
    internal val context: Context,
) {
    /**
     * Vertical centre of the capsule when the card first opened: placedY plus half the window
     * height, so 300 and 112 give 356.
     */
    private var anchorY = 0

    /**
     * Position along the screen used instead of the dock when isBar() is true, turned into a y
     * with a 64dp item height.
     */
    private var barFraction: Float

    /** Where the touch landed for the current double tap, if any. */
    private var capsuleTouch: Touch? = null

    /**
     * While true, beginTalk and tap return without doing anything.
     */
    private var capturing: Boolean = false

    /** The drag surface of the card; the rest of the card does not drag. */
    internal var cardHandle: Rect? = null

    private var cardWindow: OverlayWindow? = null

    /** Screen top of the card. */
    private var cardY = 0

    private var dragging = false

    /**
     * Only the false-to-true change in open() records anchorY, and outside() collapses only when
     * this is set and the card is not zoomed.
     */
    internal var expanded = false

    /**
     * Passed with the card runs and idle to CapsuleCards.of to pick the card that voice input
     * targets.
     */
    internal var follow: String? = null

    /**
     * Replaced only when a newly loaded chat differs from it, and each replacement is followed by
     * refresh().
     */
    internal var idle: CardView.Chat? = null

    /**
     * Rises with every showNote, so each CapsuleNote carries its own sequence number even when the
     * text repeats.
     */
    private var noteCount = 0

    /**
     * The one timer that clears the current note; each showNote replaces it and clearNote cancels
     * it.
     */
    private var noteJob: Job? = null

    /**
     * canTalk() requires this to be non-null.
     */
    private var panelWindow: OverlayWindow? = null

    /**
     * Last top y given to the capsule; snapTo sets it before animating and open() reads it.
     */
    private var placedY = 0

    /**
     * Non-null while a side snap runs; place() waits for it, and its end listener clears it and
     * places again.
     */
    private var snap: ValueAnimator? = null

    /**
     * The idle content the in-flight recording begins against, started at
     * the gesture and taken by [spoken].
     */
    internal var talkIdle: Deferred<CardView.Chat>? = null

    /**
     * The pending delayed expansion after a first tap; a double tap or a new first tap cancels it.
     */
    private var tapJob: Job? = null

    private var window: OverlayWindow? = null

    private var windowOn: ScreenAccessibility? = null

    private val scope: CoroutineScope

    internal val model: CapsuleModel

    /** The live settings. */
    internal val flags: FeatureFlags

    /**
     * Classifies taps as first or double, and its timeoutMs also limits how old a stored touch may
     * be in tapCapsule.
     */
    private val taps: DoubleTap

    internal val talk: CapsuleTalk

    private var cardFraction: Float

    private val cardDrag: OverlayDrag

    private val drag: OverlayDrag

    private val talkHold: OverlayHold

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
}
