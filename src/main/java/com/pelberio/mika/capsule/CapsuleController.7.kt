/*
 * Composes the floating capsule, its expandable task card and a voice panel as overlay content,
 * and supplies the card with task runs, app labels, ticking elapsed clocks and a way to open the
 * conversation. The card reads its scale from the last snapshot and scales its density to match.
 * Its transform origin is computed from the anchor's position relative to the card's top.
 * Collapsing takes one of two paths: an immediate reset, or an exit animation that ends in
 * closed().
 */
package com.pelberio.mika.capsule

import android.content.Context
import android.util.Log
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class CapsuleController(
    internal val context: Context,
    private val tasks: TaskCenterState,
    private val scope: CoroutineScope,
    private val appLabels: HashMap<String, String>,
    internal val talk: CapsuleTalk,
) {
    /**
     * Pixel positions that both start at -1: placedY is the capsule window's top and anchors the
     * voice panel, while anchorY sets where the card grows from.
     */
    private var placedY = -1
    private var anchorY = -1
    internal var expanded = false
    /**
     * Supplies the card scale; while null, the card uses CapsuleCardScale.DEFAULT.
     */
    private var last: Snapshot? = null
    /**
     * Its height bounds the voice panel and is passed to the card; when null, 0 is used.
     */
    private var window: OverlayWindow? = null
    private var windowOn: ScreenAccessibility? = null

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
                CardOverlayContent(
                    card = card,
                    appLabel = ::appLabel,
                    runFor = ::runFor,
                    elapsed = { startedAt -> elapsed(startedAt) },
                    openConversation = ::open,
                    reasonLabel = ::reasonLabel,
                    closeCard = ::collapse,
                    cardOut = cardOut,
                    cardTop = cardTop,
                    dp = ::dp,
                    closing = closing,
                    onCardExited = { closed() },
                    setCardOrigin = { size -> cardOrigin(size) },
                    windowHeight = window?.height ?: 0,
                )
            }
        }
    }

    // Transform origin for the card: horizontally at the capsule's dock side,
    // vertically at the anchor's position within the card.
    private fun cardOrigin(size: Size): TransformOrigin {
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
                CapsuleOverlayContent(bubble, displayed, mouthOpen)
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

    internal fun open(conversationId: String) {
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

    private companion object
}
