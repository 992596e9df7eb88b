/*
 * Holds the card-like building blocks: the grouped-list card, a plain padded card, a status card
 * with icon and optional actions, status pills, the empty-list note, small value and status texts
 * for row ends, onboarding progress dots, and the cardSurface and floatShadow modifiers.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** The rounded card that holds a group of rows. */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(MikaShapes.card)
            .background(MikaTheme.colors.surface),
        content = content,
    )
}

/** A rounded card with inner padding for free content. */
@Composable
fun MikaCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .cardSurface(MikaTheme.colors)
            .padding(16.dp),
        content = content,
    )
}

/**
 * A card stating a condition: icon tile, title, a detail line ([body] is another name for
 * [detail]) and optional content such as a button below.
 */
@Composable
fun StateCard(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    tone: TileTone = TileTone.Neutral,
    modifier: Modifier = Modifier,
    body: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = MikaTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .cardSurface(c)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconTile(icon, tone)
        Column(Modifier.weight(1f)) {
            Text(title, color = c.ink, style = MikaType.bodyStrong)
            val line = detail ?: body
            if (!line.isNullOrEmpty()) {
                Text(line, Modifier.padding(top = 2.dp), color = c.ink3, style = MikaType.caption)
            }
            if (content != null) {
                Column(Modifier.padding(top = 10.dp), content = content)
            }
        }
    }
}

/** A small rounded label in a tone's colours. */
@Composable
fun StatusPill(text: String, tone: PillTone = PillTone.Neutral, modifier: Modifier = Modifier) {
    val (bg, fg) = tone.colors(MikaTheme.colors)
    Text(
        text,
        modifier
            .clip(MikaShapes.pill)
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        style = MikaType.hint,
        maxLines = 1,
    )
}

/** A centred note shown in place of an empty list. */
@Composable
fun EmptyNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 28.dp),
        color = MikaTheme.colors.ink3,
        style = MikaType.body,
        textAlign = TextAlign.Center,
    )
}

/** A row-end value in a tone's colour; the same as [RowValue]. */
@Composable
fun ValueText(value: String, tone: ValueTone = ValueTone.Plain) {
    RowValue(value, tone)
}

/** A row-end status text, drawn in the accent colour when [accent] is true. */
@Composable
fun RowStatus(value: String, accent: Boolean = false) {
    val c = MikaTheme.colors
    Text(value, color = if (accent) c.accent else c.ink3, style = MikaType.value, maxLines = 1)
}

/** The navigation arrow at a row's end; the same as [RowChevron]. */
@Composable
fun Chevron() {
    RowChevron()
}

/** A row of dots with the one at [activeIndex] in the accent colour. */
@Composable
fun ProgressDots(total: Int, activeIndex: Int, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        repeat(total) { i ->
            Box(Modifier.size(7.dp).background(if (i == activeIndex) c.accent else c.ink4, CircleShape))
        }
    }
}

/** Fills with the surface colour and draws a thin edge, both in [shape]. */
fun Modifier.cardSurface(mc: MikaColors, shape: Shape = MikaShapes.card): Modifier =
    background(mc.surface, shape).border(0.5.dp, mc.edge, shape)

/** A soft drop shadow in the palette's shadow colour, for floating elements. */
fun Modifier.floatShadow(colors: MikaColors, shape: Shape): Modifier =
    shadow(10.dp, shape, clip = false, ambientColor = colors.floatShadow, spotColor = colors.floatShadow)
