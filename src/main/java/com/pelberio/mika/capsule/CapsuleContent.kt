/*
 * Draws the pill (or, while the user holds the phone, the bar) in the capsule window. The pill is
 * a round button whose icon and colour follow the kind, ringed by the run's progress and badged
 * with the run count; beside it, on the side away from the edge, a bubble carries the subtitle or
 * a note. The bar offers Stop and Hand back. A flash briefly highlights the pill after a capture.
 */
package com.pelberio.mika.capsule

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * While handed over, the function draws a bar with Stop and Hand back and returns. Otherwise it
 * draws the pill with its progress ring, badge and side bubble, plus an extra voice button when
 * idle. `flash` drives a short border glow, and `side` decides which side of the pill the bubble
 * is on.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CapsuleContent(
    shown: CapsuleView.Shown,
    onPick: () -> Unit,
    onAsk: () -> Unit,
    onHand: () -> Unit,
    side: DockSide,
    voiceTip: String,
    onVoice: (() -> Unit)?,
    alpha: Float,
    onTap: () -> Unit,
    flash: Int,
    voiceByTouch: Boolean,
    onMikaVoice: (() -> Unit)?,
    askMikaTip: String,
) {
    val c = MikaTheme.colors
    // The bar uses neither `side` nor `alpha`; it looks the same at either edge. Its text falls
    // back to the handed-over string when there is no subtitle.
    if (shown.kind == CapsuleKind.HandedOver) {
        Row(
            Modifier
                .padding(capsuleShadowRoom.dp)
                .floatShadow(c, MikaShapes.pill)
                .cardSurface(c, MikaShapes.pill)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                shown.subtitle ?: tr(R.string.capsule_handed_over),
                Modifier.widthIn(max = 180.dp),
                color = c.ink,
                style = MikaType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Stop here calls `onAsk`, not a stop action, and Hand back calls `onHand`.
            MikaButton(tr(R.string.chat_stop), onClick = onAsk, kind = ButtonKind.Text, size = ButtonSize.Small)
            MikaButton(tr(R.string.action_hand_back), onClick = onHand, size = ButtonSize.Small)
        }
        // Returning here keeps the glow state and the pill out of composition while handed over.
        return
    }
    // The glow value lives across recompositions and runs from 1 down to 0 after each flash.
    val glow = remember { Animatable(0f) }
    // Keyed on `flash`, so every new value restarts the glow. The value 0 is treated as no flash,
    // so the first composition with 0 does not light up.
    LaunchedEffect(flash) {
        if (flash == 0) return@LaunchedEffect
        glow.snapTo(1f)
        glow.animateTo(0f)
    }
    // The icon, icon tint and fill come from the kind through `look`.
    val (icon, ink, fill) = look(shown.kind)
    Row(
        Modifier.padding(capsuleShadowRoom.dp).alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bubble is defined once and placed either before or after the pill, so it sits on the
        // side away from the docked edge.
        val bubble: @Composable () -> Unit = {
            val text = shown.subtitle?.takeUnless { shown.pill }
            if (text != null) {
                Column(
                    Modifier
                        .widthIn(max = 200.dp)
                        .floatShadow(c, MikaShapes.tile)
                        .cardSurface(c, MikaShapes.tile)
                        .clip(MikaShapes.tile)
                        .combinedClickable(onClick = onVoice ?: onTap, onLongClick = onPick)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Text(text, color = c.ink, style = MikaType.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    shown.detail?.let { Text(it, color = c.ink3, style = MikaType.hint, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
        }
        if (side == DockSide.Right) bubble()
        Box(contentAlignment = Alignment.Center) {
            // The ring shows only for working runs with a positive total, which also keeps the
            // division away from zero. With 3 of 4 done, it is three quarters full.
            if (shown.kind == CapsuleKind.Working && shown.total > 0) {
                CircularProgressIndicator(
                    progress = { shown.done.toFloat() / shown.total },
                    modifier = Modifier.size(PILL_DP.dp),
                    color = c.accent,
                    strokeWidth = 2.dp,
                )
            }
            // The button is 6 dp smaller than the ring, leaving a 3 dp band on each side where the
            // ring shows.
            Box(
                Modifier
                    .size((PILL_DP - 6).dp)
                    .floatShadow(c, CircleShape)
                    .background(fill, CircleShape)
                    .border((1 + 3 * glow.value).dp, if (glow.value > 0f) c.accent else c.edge, CircleShape)
                    .clip(CircleShape)
                    .clickable(onClick = onTap)
                    .semantics { contentDescription = voiceTip },
                contentAlignment = Alignment.Center,
            ) {
                // In touch voice mode the sound icon replaces the kind's icon. The icon has no
                // description of its own because the button carries `voiceTip`.
                Icon(if (voiceByTouch) MikaIcons.sound else icon, null, Modifier.size(22.dp), tint = ink)
            }
            // The badge prefers the needs-you count, on the warning colour. Otherwise it shows the
            // run count, on accent, and only when there are at least two runs. So count 3 with
            // need 0 shows "3", and need 1 shows "1" whatever the count.
            if (shown.count > 1 || shown.needCount > 0) {
                Text(
                    "${if (shown.needCount > 0) shown.needCount else shown.count}",
                    Modifier
                        .align(Alignment.TopEnd)
                        .background(if (shown.needCount > 0) c.warnSolid else c.accent, CircleShape)
                        .padding(horizontal = 5.dp),
                    color = c.onAccent,
                    style = MikaType.hint,
                )
            }
        }
        if (side == DockSide.Left) bubble()
        // The small ask-Mika voice button appears only when idle and only when a handler is given.
        if (onMikaVoice != null && shown.kind == CapsuleKind.Idle) {
            Box(
                Modifier
                    .size(32.dp)
                    .background(c.fill, CircleShape)
                    .clip(CircleShape)
                    .clickable(onClick = onMikaVoice)
                    .semantics { contentDescription = askMikaTip },
                contentAlignment = Alignment.Center,
            ) {
                Icon(MikaIcons.sound, null, Modifier.size(16.dp), tint = c.ink2)
            }
        }
    }
}

/** The icon, ink and fill of each kind. */
@Composable
private fun look(kind: CapsuleKind): Triple<ImageVector, androidx.compose.ui.graphics.Color, androidx.compose.ui.graphics.Color> {
    val c = MikaTheme.colors
    return when (kind) {
        // Each kind maps to one fixed icon, icon tint and fill, read from the current theme
        // colours.
        CapsuleKind.Idle -> Triple(MikaIcons.spark, c.accent, c.surface)
        CapsuleKind.Working -> Triple(MikaIcons.spark, c.onAccent, c.accent)
        CapsuleKind.NeedsYou -> Triple(MikaIcons.hand, c.onAccent, c.warnSolid)
        CapsuleKind.HandedOver -> Triple(MikaIcons.hand, c.ink, c.surface)
        CapsuleKind.Done -> Triple(MikaIcons.check, c.ok, c.okSoft)
        CapsuleKind.Failed -> Triple(MikaIcons.exclaim, c.bad, c.badSoft)
    }
}

/**
 * The pill's size in dp, taken by the progress ring; the button inside is 6 dp smaller.
 */
private const val PILL_DP = 56
