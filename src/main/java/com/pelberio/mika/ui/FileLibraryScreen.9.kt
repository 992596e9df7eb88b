/*
 * Draws one row of a file library list in Compose, switching between a normal mode and a selecting
 * mode. In normal mode a tap opens the file and a long press calls onLongPress. In selecting mode
 * the whole row toggles selection. The caller owns selection, mode, availability and the busy flag
 * and passes them in. The row stores nothing itself and reports each interaction through the
 * callbacks. While working is true, every clickable part of the row is disabled.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// One row of the library file list, with its divider, selection control, labels and trailing action.
@Composable
private fun LibraryFileRow(
    item: LibraryRow,
    available: Boolean?,
    selected: Boolean,
    selecting: Boolean,
    working: Boolean,
    conversationLabel: String,
    sourceLabel: String,
    divider: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: () -> Unit,
    onMore: () -> Unit
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(13.dp)
    Column(Modifier.fillMaxWidth()) {
        // The hairline is hidden on selected rows so it does not cut across the tinted rounded
        // background. Its 70dp start inset equals the 10dp row padding, plus the 48dp checkbox
        // box, plus the 12dp text inset, so it begins under the labels.
        if (divider && !selected) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 70.dp, end = 4.dp)
                    .height(0.5.dp)
                    .background(c.hair)
            )
        }
        // Clipping comes before the background so that both the accentSoft tint and the press
        // ripple follow the 13dp rounded shape.
        val rowSurface = Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(if (selected) Modifier.background(c.accentSoft) else Modifier)
        // In selecting mode the row is one toggleable with the Checkbox role, so a tap anywhere on
        // it calls onToggle. Outside that mode, combinedClickable splits the gestures: a tap goes
        // to onOpen and a long press goes to onLongPress.
        val rowAction = if (selecting) {
            Modifier.toggleable(
                value = selected,
                enabled = !working,
                role = Role.Checkbox,
                onValueChange = { onToggle() }
            )
        } else {
            Modifier.combinedClickable(
                enabled = !working,
                onClick = onOpen,
                onLongClick = onLongPress
            )
        }
        Row(
            modifier = rowSurface
                .then(rowAction)
                .testTag("file-library-row")
                .padding(start = 10.dp, top = 10.dp, bottom = 10.dp, end = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Selecting mode swaps each file's type tile for a selection checkbox.
            if (selecting) {
                Box(
                    modifier = Modifier.size(48.dp, 54.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // With onCheckedChange set to null the Checkbox only shows state and handles
                    // no input. Taps on it fall through to the row's toggleable, so onToggle is
                    // called once and not twice.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = null,
                        modifier = Modifier
                            .size(23.dp)
                            .testTag("file-library-check"),
                        colors = CheckboxDefaults.colors(
                            checkedColor = c.accent,
                            uncheckedColor = c.ink3,
                            checkmarkColor = c.onAccent
                        )
                    )
                }
            } else {
                FileTypeTile(item.name)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 4.dp)
            ) {
                val bodyStrong = MikaType.bodyStrong
                val hint = MikaType.hint
                Text(item.name, style = bodyStrong, color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Badge, size and source; unavailable files also get the missing label.
                val meta = listOf(
                    fileBadge(item.name).second,
                    item.size.takeIf { it.isNotBlank() },
                    sourceLabel,
                    if (available == false) stringResource(R.string.file_library_missing) else null
                ).filterNotNull().joinToString(" · ")
                // available is nullable, and only an explicit false counts as missing. Null is
                // shown like an available file. For example, badge "PDF", size "2 MB" and source
                // "Chat" join to "PDF · 2 MB · Chat". A blank size is dropped, and a missing file
                // gains the label and turns the line to c.bad.
                val metaIsWarning = available == false
                Text(
                    meta,
                    style = hint,
                    color = if (metaIsWarning) c.bad else c.ink3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // A blank conversation label leaves out the third line, so such rows stay two text
                // lines tall.
                if (conversationLabel.isNotBlank()) {
                    Text(
                        conversationLabel,
                        style = hint,
                        color = c.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
            // In selecting mode a row tap toggles and no longer opens the file, so the trailing
            // area becomes a preview button that still calls onOpen. Its own clickable handles
            // taps inside the 56 by 48dp box before the row's toggleable sees them.
            if (selecting) {
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !working, onClick = onOpen),
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.file_library_preview), style = MikaType.label, color = c.accent)
                }
            } else {
                // Rows keep a fixed action area.
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !working, onClick = onMore),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(MikaIcons.more, contentDescription = stringResource(R.string.more), tint = c.ink3, modifier = Modifier.size(20.dp))
                }
            }
            // The row's end padding is zero, so this spacer supplies the 4dp gap after the
            // trailing action area in both modes.
            Spacer(Modifier.width(4.dp))
        }
    }
}
