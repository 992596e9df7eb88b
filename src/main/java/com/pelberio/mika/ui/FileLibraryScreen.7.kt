/*
 * Draws a capsule-shaped filter button and, anchored beneath it, a dropdown whose items the caller
 * supplies, with the caller owning both the open state and the menu content; the button only
 * reports taps through onToggle and dismissals through onDismiss.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// This part of the file holds the filter pill: a clickable capsule showing a label and a
// chevron, which opens a dropdown menu whose items are supplied by the caller.
@Composable
private fun LibraryFilterPill(
    label: String,
    active: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for clip and border, so the outline, the fill and the click ripple
    // all follow one rounded outline.
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(20.dp)
    // The Box wraps both the pill and the menu so the DropdownMenu anchors to the pill's bounds
    // and opens 6 dp below it.
    Box(modifier = modifier) {
        // The border turns accent at 55% alpha when the filter is active or the menu is open, and
        // the fill appears only while expanded; clip comes before clickable so the ripple stays
        // inside the capsule.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .clip(shape)
                .border(1.dp, if (active || expanded) c.accent.copy(alpha = 0.55f) else c.edge, shape)
                .background(if (expanded) c.fill else Color.Transparent)
                .clickable(role = Role.Button, onClick = onToggle)
                .padding(start = 14.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f, fill = false) lets a long label shrink to one ellipsized line so the
            // chevron stays visible, without stretching a short label to fill the row.
            Text(
                label,
                modifier = Modifier.weight(1f, fill = false),
                style = MikaType.caption,
                color = if (active) c.accent else c.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // The chevron is rotated 90 degrees and has no content description because the label
            // already names the control.
            Icon(
                MikaIcons.chevron, contentDescription = null,
                tint = if (active) c.accent else c.ink3,
                modifier = Modifier.size(13.dp).rotate(90f)
            )
        }
        // The pill keeps no open state of its own, so the menu shows only while the caller passes
        // expanded as true and closes only when the caller sets it back to false.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            offset = DpOffset(0.dp, 6.dp),
            shape = RoundedCornerShape(18.dp),
            containerColor = c.surface,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp,
            border = BorderStroke(0.5.dp, c.edge),
        ) {
            // Menu width is held between 200 and 280 dp whatever the pill's width, so items stay
            // readable under a narrow pill.
            Column(
                modifier = Modifier
                    .padding(6.dp)
                    .widthIn(min = 200.dp, max = 280.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Items are laid out in this Column's scope, so they can use ColumnScope modifiers
                // such as weight or align.
                content()
            }
        }
    }
}
