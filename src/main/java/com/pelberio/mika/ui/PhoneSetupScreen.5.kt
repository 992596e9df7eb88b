/*
 * Draws the rows of a phone setup checklist. Each row pairs a round badge, whose color, fill and
 * content follow the step's StepMark, with the step's title, a trailing status value and a short
 * brief taken from PhoneSetupCopy. StepRow works out the badge number from the step's ordinal and
 * passes the mark on to StepBadge. Callers supply whether the row is current or first, an optional
 * click handler, and extra content shown under the text.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// ───────────────────────────────────────────────────────────────────
//  Design primitives
// ───────────────────────────────────────────────────────────────────

@Composable
private fun StepBadge(n: Int, mark: StepMark) {
    val c = MikaTheme.colors
    val color = when (mark) {
        StepMark.Done -> c.ok
        StepMark.Skipped -> c.ink4
        StepMark.Failed -> c.hi
        StepMark.Current, StepMark.NeedsRestart -> c.mint
        StepMark.Todo -> c.ink4
    }
    val filled = mark != StepMark.Todo && mark != StepMark.Skipped
    val markWidth = if (mark == StepMark.Todo) 0.7.dp else 1.5.dp
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (filled) color.copy(alpha = 0.6f) else Color.Transparent)
            .border(markWidth, color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (mark) {
            StepMark.Done -> Icon(Ionicons.Checkmark, null, tint = c.ink, modifier = Modifier.size(15.dp))
            StepMark.Skipped -> Icon(Ionicons.Close, null, tint = c.ink2, modifier = Modifier.size(13.5.dp))
            else -> Text(
                text = "$n",
                color = if (mark == StepMark.Todo) c.ink3 else c.ink,
                style = MikaType.body.copy(fontWeight = FontWeight.SemiBold, fontSize = 12.sp),
            )
        }
    }
}

/**
 * One step row: numbered badge, title and brief; [body] is shown under the text.
 */
@Composable
private fun StepRow(
    step: SetupStep,
    mark: StepMark,
    current: Boolean,
    first: Boolean,
    onClick: (() -> Unit)?,
    body: @Composable () -> Unit,
) {
    // The ordinal is zero-based, and StepBadge receives i + 1, so the first declared step shows
    // badge 1, the second shows 2, and so on.
    val i = step.ordinal
    val copy = PhoneSetupCopy.step(step)
    val c = MikaTheme.colors
    // Without a handler the row gets no clickable modifier at all. The test tag built from
    // step.name stays the same either way.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag("setup-step-${step.name}"),
    ) {
        // The first row draws no divider. The hairline starts 58dp in, which clears the 16dp row
        // padding plus the 22dp badge, so it never runs under the badge.
        if (!first) {
            Box(Modifier.padding(start = 58.dp).fillMaxWidth().height(0.5.dp).background(c.hair))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StepBadge(i + 1, mark)
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = copy.title,
                        color = if (mark == StepMark.Todo || mark == StepMark.Skipped) c.ink3 else c.ink,
                        style = MikaType.body,
                        fontWeight = if (mark == StepMark.Current || mark == StepMark.Failed) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    // Done shows the step's own done text in the Ok tone, and Skipped shows one
                    // shared skipped label. Other marks show no trailing value.
                    if (mark == StepMark.Done) RowValue(copy.done, ValueTone.Ok)
                    if (mark == StepMark.Skipped) RowValue(PhoneSetupCopy.ACCESSIBILITY_SKIPPED)
                }
                // The brief is hidden only when current is true, which is passed separately from
                // mark, so a row can show Current styling and still show its brief.
                if (!current) {
                    Text(
                        text = copy.brief,
                        color = if (mark == StepMark.Todo) c.ink3 else c.ink2,
                        style = MikaType.caption,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // body is always composed, whatever the mark or current flag.
                body()
            }
        }
    }
}
