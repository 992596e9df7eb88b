/*
 * Draws the agent's picture-in-picture overlay on top of the app. It shows either a tappable pill
 * in the bottom-end corner, or a glass window that shows the latest frame and can be dragged,
 * expanded and collapsed. AgentPip measures the area and hands its size, the frame and the
 * callbacks to PipWindow. PipWindow works out the window size from the frame's aspect, then docks
 * the window to a saved corner through PipPhysics.Bounds. While the window is dragged or
 * springing, a shared `free` offset overrides the docked position. springTo writes that offset
 * every frame and clears it when the spring settles, which returns placement to the corner.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.display.PipInput
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Height over width, so values above 1 mean portrait; the window takes this shape before any frame
 * or display measurement is available.
 */
private const val DEFAULT_ASPECT = 2.2f

/** Collapsed window width for a portrait frame; the height follows the aspect. */
private val CollapsedWidth = 96.dp

/** Expanded window width for a portrait frame; the height follows the aspect. */
private val ExpandedWidth = 220.dp

/** Expand/collapse resize motion. */
private val Ease = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

/** Height/width of the default display, or [DEFAULT_ASPECT] when it can't be measured. */
private fun mainScreenAspect(context: Context): Float {
    // A fresh DisplayMetrics has zero width and height, so if the service or display is missing,
    // the check below falls back to the default.
    val dm = DisplayMetrics()
    context.getSystemService(DisplayManager::class.java)
        ?.getDisplay(Display.DEFAULT_DISPLAY)?.getRealMetrics(dm)
    // Worked example: a 1080 × 2400 display gives 2400 / 1080 ≈ 2.22.
    return if (dm.widthPixels > 0 && dm.heightPixels > 0) dm.heightPixels.toFloat() / dm.widthPixels else DEFAULT_ASPECT
}

/** The agent picture-in-picture overlay: a compact pill while closed, and otherwise a draggable
 *  window showing the latest frame that docks to a corner at rest. Geometry and spring physics
 *  live in [PipPhysics]. */
@Composable
fun AgentPip(
    pip: PipUi,
    frame: Bitmap?,
    webContent: Boolean,
    /** Input path to the agent display; with [operateEnabled] and an expanded window the frame
     *  becomes interactive and the corner tap-to-expand is disabled. Null = preview only. */
    pipInput: PipInput? = null,
    /** Allows [pipInput] to drive the agent display from the expanded window. */
    operateEnabled: Boolean = false,
    reduceMotion: Boolean,
    /** Clear zones in px from the screen top / bottom that the window rests out of. */
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    /** Needs-you tap → attention. */
    onAttention: () -> Unit,
    onClose: () -> Unit = {},
    /** Reopen from the closed pill. */
    onReopen: () -> Unit = {},
    onUnmute: () -> Unit = {},
) {
    // BoxWithConstraints exposes the measured area in px, which PipWindow uses for its size
    // budgets and corner positions.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val onA = reduceMotion
        // Shorter fades under reduce-motion; `onA` carries the reduce-motion flag through the rest
        // of this function.
        val fade: TweenSpec<Float> = if (onA) tween(150) else tween(300)

        // Closed: a compact pill in the bottom-end corner; hidden once the run is done.
        AnimatedVisibility(
            visible = pip.visible && pip.closed && pip.mode != PipMode.Done,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(fade),
            exit = fadeOut(fade),
        ) {
            // bottomInset arrives in px and is converted to dp here, so the pill rests above the
            // same bottom clear zone as the window.
            ClosedPip(pip.mode == PipMode.NeedsYou, reduceMotion = onA,
                Modifier.padding(end = 12.dp, bottom = with(LocalDensity.current) { bottomInset.toDp() }),
                onReopen = onReopen, onAttention = onAttention)
        }

        // This full-screen tap catcher is composed before the window, so the window is drawn above
        // it and gets its own taps first; only taps that miss the window collapse it.
        AnimatedVisibility(
            visible = pip.visible && !pip.closed && pip.expanded,
            enter = fadeIn(fade),
            exit = fadeOut(fade),
        ) {
            // Tapping outside the expanded window collapses it.
            Box(Modifier.fillMaxSize().pointerInput(onCollapse) { detectTapGestures { onCollapse() } })
        }
        // The window stays composed while it is collapsed or expanded and leaves only when hidden
        // or closed, with a slower 500 ms fade-out than the other layers.
        AnimatedVisibility(
            visible = pip.visible && !pip.closed,
            enter = fadeIn(fade),
            exit = fadeOut(tween(if (onA) 150 else 500)),
        ) {
            // constraints are in px, matching topInset and bottomInset, so every size budget
            // inside PipWindow is computed in one unit before converting to dp.
            PipWindow(
                pip, frame, webContent, pipInput, operateEnabled, onA,
                constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(),
                topInset, bottomInset, onExpand, onCollapse, onAttention, onClose, onUnmute,
            )
        }
    }

}

/** The closed PiP as a compact pill. Healthy = a window glyph + the reopen label; needs-you = a warn
 *  outline + a breathing warn dot + the needs-you label. Tap opens attention on needs-you and reopens
 *  the window otherwise. [modifier] is the corner slot's inset. */
@Composable
internal fun ClosedPip(
    needsYou: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier,
    onReopen: () -> Unit,
    onAttention: () -> Unit,
) {
    // Theme colors are read once and shared by the border, background, dot and label below.
    val c = MikaTheme.colors
    // A 50 percent corner radius rounds both ends fully, whatever height the content gives the
    // pill.
    val shape = RoundedCornerShape(50)
    // Needs-you breathes: alpha oscillates 1 ↔ 0.45 once per second; reduce-motion holds it at 1.
    val breath = if (needsYou && !reduceMotion) {
        // RepeatMode.Reverse makes the value run 1 → 0.45 over 1000 ms and back again, so one full
        // breath takes two seconds.
        rememberInfiniteTransition(label = "closedBreathe").animateFloat(
            initialValue = 1f, targetValue = 0.45f,
            animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "closedBreathe",
        ).value
    } else 1f
    // The same label is the visible text and the click label read to accessibility services.
    val label = stringResource(if (needsYou) R.string.pip_closed_needs_you else R.string.pip_reopen)
    // The modifier order matters. The shadow and glass fill come first, then the outline, then the
    // clip, so the click ripple stays inside the pill. The padding comes after clickable, so the
    // whole padded pill is the touch target.
    Row(
        modifier.floatShadow(c, shape).background(c.glass, shape)
            // Needs-you is a breathing warn outline; healthy is a thin glass edge.
            .border(if (needsYou) 2.dp else 0.5.dp,
                if (needsYou) c.warnSolid.copy(alpha = breath) else c.glassEdge, shape)
            .clip(shape)
            .clickable(onClickLabel = label, role = Role.Button, onClick = {
                if (needsYou) onAttention() else onReopen()
            })
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("pip-closed"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot and the outline share the same breath value, so they pulse in step.
        if (needsYou) {
            Box(Modifier.size(7.dp).alpha(breath).background(c.warnSolid, CircleShape))
        } else {
            Icon(MikaIcons.screens, contentDescription = null, Modifier.size(14.dp), tint = c.ink2)
        }
        Text(
            label,
            color = if (needsYou) c.warn else c.ink2, style = MikaType.hint,
        )
    }
}

/** The window: a glass shell sized to the frame aspect, with the frame fitted inside it. */
@Composable
internal fun PipWindow(
    pip: PipUi, frame: Bitmap?, webContent: Boolean, pipInput: PipInput?, operateEnabled: Boolean,
    reduceMotion: Boolean, areaWidth: Float, areaHeight: Float,
    topInset: Float, bottomInset: Float,
    onExpand: () -> Unit, onCollapse: () -> Unit, onAttention: () -> Unit, onClose: () -> Unit,
    onUnmute: () -> Unit,
) {
    val density = LocalDensity.current
    // snap jumps straight to the new size under reduce-motion; otherwise a 350 ms eased resize is
    // used.
    val sSpec: DurationBasedAnimationSpec<Dp> = if (reduceMotion) snap() else tween(350, easing = Ease)
    val context = LocalContext.current
    // Measured once and kept for the life of this composition; it only shapes the window until the
    // first frame arrives.
    val screenAspect = remember { mainScreenAspect(context) }
    // A null frame counts as portrait, so the window uses the portrait widths until a
    // wider-than-tall frame arrives.
    val landscapeFrame = frame != null && frame.width > frame.height

    // Height/width of the content; the screen's aspect until the first frame arrives.
    val aspect = if (frame != null) frame.height.toFloat() / frame.width else screenAspect
    // The window fits inside the measured area minus a 24 dp margin and the top/bottom clear zones.
    val pad24 = with(density) { 24.dp.toPx() }
    // The 24 dp margin is taken off the width; the height budget below also removes the top and
    // bottom clear zones.
    val maxWpx = areaWidth - pad24
    // coerceAtLeast(1f) keeps the budgets positive when the area is smaller than its margins, so
    // the fitted width below can't go to zero or negative.
    val wBudget = with(density) { maxWpx.coerceAtLeast(1f).toDp() }
    val hBudget = with(density) { (areaHeight - topInset - bottomInset - pad24).coerceAtLeast(1f).toDp() }
    // A landscape frame opens wider than a portrait one.
    val base = if (landscapeFrame) (if (pip.expanded) 320.dp else 220.dp) else (if (pip.expanded) ExpandedWidth else CollapsedWidth)
    // One fitted content width drives both w and h, so they follow the aspect together.
    val padDp = if (pip.expanded) 8.dp else 6.dp
    // The narrowest of three limits wins: the preferred width, the width budget, and the height
    // budget divided by the aspect. Example: a collapsed portrait window at aspect 2.2 with a
    // large area gets min(90, …, …) = 90 dp of content. That gives a window of 96 × 204 dp.
    val contentW = minOf(base - padDp, (wBudget - padDp).coerceAtLeast(1.dp), (hBudget - padDp).coerceAtLeast(1.dp) / aspect)
    val targetW = contentW + padDp
    // Height is derived from the same content width, so the padding is added once and the content
    // keeps the exact frame aspect.
    val targetH = contentW * aspect + padDp
    // Width and height animate separately but share one spec and one duration, so they reach their
    // targets together.
    val w by animateDpAsState(targetW, sSpec, label = "pipW")
    val h by animateDpAsState(targetH, sSpec, label = "pipH")

    // Pixel sizes are taken from the animated values, so Bounds and the corner positions follow
    // the window while it resizes.
    val wPx = with(density) { w.toPx() }
    val hPx = with(density) { h.toPx() }

    // 1 while collapsed, 0 while expanded: how much of the clear zones the resting position honors.
    val collapsedShare by animateFloatAsState(if (pip.expanded) 0f else 1f, if (reduceMotion) snap() else tween(350, easing = Ease), label = "pipInset")
    // The status and navigation bar insets are read in px, matching topInset and bottomInset, and
    // are passed along with the collapsed share.
    val (topClear, bottomClear) = PipPhysics.restingInsets(
        topInset, bottomInset,
        WindowInsets.statusBars.getTop(density).toFloat(),
        WindowInsets.navigationBars.getBottom(density).toFloat(),
        collapsedShare,
    )
    // The area, the current window size, a 12 dp value in px and the clear zones all go into
    // Bounds, and every corner position is computed from it.
    val bounds = PipPhysics.Bounds(areaWidth, areaHeight, wPx, hPx,
        with(density) { 12.dp.toPx() },
        topClear, bottomClear)
    // Latest values for the gesture handlers and the settle loop, which outlive a single composition.
    val boundsNow = rememberUpdatedState(bounds)
    val reduceMotionNow = rememberUpdatedState(reduceMotion)
    val expandedNow = rememberUpdatedState(pip.expanded)
    val onExpandNow = rememberUpdatedState(onExpand)
    val needsYouNow = rememberUpdatedState(pip.mode == PipMode.NeedsYou)
    val onAttentionNow = rememberUpdatedState(onAttention)

    // The docked corner survives configuration changes.
    val corner = rememberSaveable { mutableStateOf(PipPhysics.Corner.BottomEnd) }
    // Non-null while dragging or springing, in px.
    val free = remember { mutableStateOf<Offset?>(null) }
    val scope = rememberCoroutineScope()
    // Holds the running spring so that a new drag or a new springTo can cancel it first, and two
    // loops never write `free` at once.
    val settle = remember { mutableStateOf<Job?>(null) }

    // On Done, a window docked at a bottom corner moves to the top corner on the same side.
    LaunchedEffect(pip.mode) {
        if (pip.mode != PipMode.Done) return@LaunchedEffect
        val top = when (corner.value) {
            PipPhysics.Corner.BottomStart -> PipPhysics.Corner.TopStart
            PipPhysics.Corner.BottomEnd -> PipPhysics.Corner.TopEnd
            else -> return@LaunchedEffect // already a top corner
        }
        // The move starts from the live position, mid-drag or mid-spring, when there is one, so
        // the window does not jump before it springs.
        val start = free.value ?: boundsNow.value.position(corner.value).let { (fx, fy) -> Offset(fx, fy) }
        springTo(scope, settle, corner, reduceMotionNow, free, boundsNow, top,
            start = start, vx = 0f, vy = 0f)
    }

    // This is the same fallback the drag and Done paths use, so all three agree on where a docked
    // window sits.
    val pos = free.value ?: bounds.position(corner.value).let { (x, y) -> Offset(x, y) }
    // Each inner radius equals the outer radius minus the inset (26 − 4 = 22, 16 − 3 = 13), so the
    // frame's corners sit evenly inside the shell.
    val radius = if (pip.expanded) 26.dp else 16.dp
    val shape = RoundedCornerShape(radius)
    val innerShape = RoundedCornerShape(if (pip.expanded) 22.dp else 13.dp)
    val insetDp = if (pip.expanded) 4.dp else 3.dp
    // The frame is interactive only when expanded with a frame to map onto and an input path.
    val operate = operateEnabled && pip.expanded && frame != null && pipInput != null
    val operateInput = if (operate) pipInput else null

    // Needs-you breathes on the halo and the border: 1 ↔ 0.55; reduce-motion holds it at 1.
    val breathe = if (pip.mode == PipMode.NeedsYou && !reduceMotion) {
        // Same two-second breath as the closed pill, but the lowest value is 0.55; it drives the
        // halo alpha and the ring color together.
        rememberInfiniteTransition(label = "breathe").animateFloat(
            initialValue = 1f, targetValue = 0.55f,
            animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "breathe",
        ).value
    } else 1f

    // The position is applied in the offset lambda at placement time and rounded to whole pixels,
    // so changes to `free` each frame move the window without a full recomposition.
    Box(Modifier.offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }) {
        // Needs-you halo: a soft warn aura outside the border.
        if (pip.mode == PipMode.NeedsYou) Box(
            Modifier
                .offset((-5).dp, (-5).dp).size(w + 10.dp, h + 10.dp)
                .alpha(breathe).blur(10.dp)
                .background(MikaTheme.colors.warnSolid.copy(alpha = 0.55f), shape),
        )
        // A Done window is drawn at 85 percent opacity.
        Box(
            Modifier
                .testTag("pip-window")
                .size(w, h)
                .alpha(if (pip.mode == PipMode.Done) 0.85f else 1f)
                .floatShadow(MikaTheme.colors, shape)
                .background(MikaTheme.colors.glass, shape)
                .border(0.5.dp, MikaTheme.colors.glassEdge, shape)
                .then(if (operate) Modifier else Modifier.pointerInput(Unit) {
                    // Drag moves the window freely; release springs it to a corner.
                    val tracker = VelocityTracker()
                    awaitEachGesture {
                        // requireUnconsumed = false lets a drag start even if a child already
                        // consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        tracker.resetTracking()
                        // Returns null when the finger lifts or is cancelled before passing touch
                        // slop. Then no drag happens, and the tap detector below handles the
                        // touch.
                        val slop = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
                            ?: return@awaitEachGesture
                        // Cancels any running spring so it doesn't fight the finger for `free`.
                        settle.value?.cancel()
                        // The drag starts from the live position, so grabbing the window
                        // mid-spring continues smoothly from where it is.
                        var dragPos = free.value
                            ?: boundsNow.value.position(corner.value).let { (x, y) -> Offset(x, y) }
                        // The movement that crossed the slop is applied at once, so the window
                        // keeps up with the finger.
                        dragPos += slop.positionChangeIgnoreConsumed()
                        free.value = dragPos
                        tracker.addPosition(slop.uptimeMillis, dragPos)
                        // drag returns once the pointer lifts or is cancelled, and only then is
                        // the release velocity read.
                        drag(slop.id) { change ->
                            dragPos += change.positionChange()
                            free.value = dragPos
                            tracker.addPosition(change.uptimeMillis, dragPos)
                            change.consume()
                        }
                        // Velocity is in px per second, from the positions fed to the tracker
                        // during this gesture; resetTracking at the down keeps earlier gestures
                        // out of it.
                        val velocity = tracker.calculateVelocity()
                        // Both the start corner and the throw are handed off; releasePipWindow
                        // chooses the target corner from them.
                        releasePipWindow(free, boundsNow, scope, settle, corner, reduceMotionNow, velocity.x, velocity.y)
                    }
                })
                .then(if (operate) Modifier else Modifier.pointerInput(Unit) {
                    // Tap: attention on needs-you, otherwise expand a collapsed window.
                    detectTapGestures {
                        // Needs-you takes priority over expanding; tapping an expanded, healthy
                        // window does nothing here.
                        if (needsYouNow.value) onAttentionNow.value() else if (!expandedNow.value) onExpandNow.value()
                    }
                })
                .padding(insetDp),
        ) {
            // The surface fill shows while no frame has arrived yet, and in any letterbox gap
            // around a fitted frame.
            Box(
                Modifier.fillMaxSize().clip(innerShape).background(MikaTheme.colors.surface),
                contentAlignment = Alignment.Center,
            ) {
                if (frame != null) {
                    // Converting the bitmap is cached per frame.
                    val img = remember(frame) { frame.asImageBitmap() }
                    // The inner size removes the insetDp padding on both sides. Example: a 96 ×
                    // 204 dp collapsed window leaves 90 × 198 dp for the frame.
                    val (fw, fh) = fittedSize(frame.width, frame.height, w - 2 * insetDp, h - 2 * insetDp)
                    Box(
                        Modifier.size(fw, fh).testTag("pip-frame")
                            .then(if (operateInput != null) operateInputModifier(operateInput, scope) else Modifier),
                    ) { Image(img, contentDescription = stringResource(R.string.pip_screen), Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                }
            }
            // Expanded: action chips at the top-start and the collapse chip at the top-end.
            if (pip.expanded) {
                // Back appears only when the frame is operable. Unmute and close are always
                // present while the window is expanded.
                Row(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (operateInput != null) {
                        // back() is called from a coroutine. The lambda is remembered on scope and
                        // input, so the button gets a stable click handler.
                        PipButton(
                            MikaIcons.back,
                            stringResource(R.string.pip_back),
                            onClick = remember<() -> Unit>(scope, operateInput) {
                                { scope.launch { operateInput.back() } }
                            },
                            "pip-back",
                        )
                    }
                    // Unmute and close pass their callbacks straight through.
                    PipButton(MikaIcons.sound, stringResource(R.string.pip_unmute), onClick = onUnmute, "pip-unmute")
                    PipButton(MikaIcons.eyeOff, stringResource(R.string.pip_close), onClick = onClose, "pip-close")
                }
                // The collapse chip is a second way out, besides tapping outside the window.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .floatShadow(MikaTheme.colors, CircleShape)
                        .background(MikaTheme.colors.glass, CircleShape)
                        .clip(CircleShape)
                        .clickable(
                            onClickLabel = stringResource(R.string.collapse),
                            onClick = onCollapse,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The same string serves as the click label and the icon description.
                    Icon(
                        MikaIcons.close,
                        contentDescription = stringResource(R.string.collapse),
                        Modifier.size(12.dp),
                        tint = MikaTheme.colors.ink,
                    )
                }
            }
        }

        // State ring: ok while running, breathing warn on needs-you, none when done.
        val wing = when (pip.mode) {
            PipMode.Running -> MikaTheme.colors.ok to 2.dp
            PipMode.NeedsYou -> MikaTheme.colors.warnSolid.copy(alpha = breathe) to 2.dp
            PipMode.Done -> null
        }
        // The ring shares the window's size and shape, so it lines up with the glass border.
        if (wing != null) Box(Modifier.size(w, h).border(wing.second, wing.first, shape))
    }
}

/** Round glass chip with an icon, used in the expanded window's header. */
@Composable
private fun PipButton(icon: ImageVector, label: String, onClick: () -> Unit, tag: String) {
    // The clip comes before clickable, so the ripple stays round; the tag is applied last, on the
    // fully styled chip.
    Box(
        Modifier.size(26.dp).floatShadow(MikaTheme.colors, CircleShape).background(MikaTheme.colors.glass, CircleShape)
            .clip(CircleShape).clickable(onClickLabel = label, onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = label, Modifier.size(13.dp), tint = MikaTheme.colors.ink) }
}

/** The largest size in the frame's aspect that fits inside [innerW] × [innerH]; the inner size
 *  itself when the frame has no area. */
private fun fittedSize(frameW: Int, frameH: Int, innerW: Dp, innerH: Dp): Pair<Dp, Dp> {
    // A frame with no area returns the full inner box, which avoids dividing by zero below.
    if (frameW <= 0 || frameH <= 0) return innerW to innerH
    // Width over height, the inverse of the aspect used by PipWindow.
    val ratio = frameW.toFloat() / frameH
    // Fit to the width unless that would overflow the height. Example: a 1080 × 2400 frame has
    // ratio 0.45. At full width, 90 / 0.45 = 200 > 198, so the frame is 198 × 0.45 ≈ 89.1 dp wide
    // and 198 dp high.
    val w = if (innerW / ratio <= innerH) innerW else innerH * ratio
    return w to w / ratio
}

/** Routes taps on the frame to the agent display, as fractions of the frame size. */
private fun operateInputModifier(input: PipInput, scope: CoroutineScope): Modifier = Modifier.pointerInput(input) {
    awaitEachGesture {
        // Unlike the drag handler, this waits for an unconsumed down.
        awaitFirstDown()
        // A cancelled gesture sends nothing. Only a completed press and release becomes a tap.
        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
        up.consume()
        // The position is divided by the box size. Example: lifting at x = 45 px on a 90 px box
        // sends 0.5.
        val x = up.position.x / size.width
        val y = up.position.y / size.height
        // The tap is sent from a coroutine, so the gesture loop is free to wait for the next touch
        // at once.
        scope.launch { input.tap(x, y) }
    }
}

/** Springs the window from (start, vx, vy) to corner [c], publishing the position every frame into
 *  [free] until both axes settle, then hands placement back to the docked corner. */
private fun springTo(
    scope: CoroutineScope,
    settle: MutableState<Job?>,
    corner: MutableState<PipPhysics.Corner>,
    reduceMotionNow: State<Boolean>,
    free: MutableState<Offset?>,
    boundsNow: State<PipPhysics.Bounds>,
    c: PipPhysics.Corner,
    start: Offset,
    vx: Float,
    vy: Float,
) {
    // Cancels any earlier spring before a new one takes over `free`.
    settle.value?.cancel()
    // The corner is set first, so the docked position is already the target whenever `free` is
    // cleared, whether now or after the spring settles.
    corner.value = c
    // Under reduce-motion there is no animation: clearing `free` jumps the window straight to the
    // new corner.
    if (reduceMotionNow.value) { free.value = null; return }
    settle.value = scope.launch {
        // The spring state lives only in this coroutine. Each axis keeps its own position and
        // velocity, seeded from the drag or from zero.
        val spring = PipPhysics.Spring()
        var x = PipPhysics.Motion(start.x, vx)
        var y = PipPhysics.Motion(start.y, vy)
        // The first frame is only a baseline, so the first step uses a real frame interval and not
        // the time since launch.
        var last = withFrameNanos { it }
        while (true) {
            val t = withFrameNanos { it }
            // Nanoseconds become seconds. Example: a 16,666,667 ns frame gives dt ≈ 0.0167.
            val dt = ((t - last) / 1_000_000_000f)
            last = t
            val (tx, ty) = boundsNow.value.position(c) // read each frame so size changes are followed
            x = spring.step(x, tx, dt)
            y = spring.step(y, ty, dt)
            free.value = Offset(x.position, y.position)
            // The loop ends only when both axes report settled at the target for this frame; until
            // then it runs once per frame.
            if (spring.settled(x, tx) && spring.settled(y, ty)) break
        }
        free.value = null // hand position back to the docked corner.
    }
}

/** Releases a free window toward the corner picked from its position and throw velocity. */
private fun releasePipWindow(
    free: MutableState<Offset?>,
    boundsNow: State<PipPhysics.Bounds>,
    scope: CoroutineScope,
    settle: MutableState<Job?>,
    corner: MutableState<PipPhysics.Corner>,
    reduceMotionNow: State<Boolean>,
    vx: Float,
    vy: Float,
) {
    // With no free position there is nothing to throw, so the window stays docked where it is.
    val (px, py) = free.value ?: return
    springTo(scope, settle, corner, reduceMotionNow, free, boundsNow,
        PipPhysics.snapCorner(px, py, vx, vy, boundsNow.value),
        start = Offset(px, py), vx = vx, vy = vy)
}
