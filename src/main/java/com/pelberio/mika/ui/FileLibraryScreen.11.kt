/*
 * Draws the bottom bar for acting on a batch of selected library items, with a share button and an
 * add button. The caller owns all state: it passes the selection count, the working and sharing
 * flags, the done and total progress counters, and the two callbacks, and this function only
 * reflects them. One enabled flag drives both buttons' clickability and colours. During work, the
 * add button swaps its icon and label for a spinner and a progress text.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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

// Batch action bar for the file library: a hairline divider above a row with
// the share button and the add button, which shows progress while working.
@Composable
private fun LibraryBatchBar(
    count: Int,
    working: Boolean,
    sharing: Boolean,
    done: Int,
    total: Int,
    onShare: () -> Unit,
    onAdd: () -> Unit,
) {
    val c = MikaTheme.colors
    // Both buttons are disabled when nothing is selected or a batch is running, so a running job
    // can't be started again; e.g. count=3 and working=false enables them, while count=3 and
    // working=true does not.
    val enabled = count > 0 && !working
    Column(Modifier.fillMaxWidth()) {
        // A full-width box only 0.5dp tall filled with the hair colour acts as the divider line
        // above the buttons.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.hair))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 10.dp)
                .testTag("file-library-select-bar"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The share button sizes to its content, while the add button below uses weight(1f) to
            // take the rest of the row.
            Row(
                Modifier
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.fill)
                    .clickable(enabled = enabled, role = Role.Button, onClick = onShare)
                    .testTag("file-library-share-selected")
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Icon(
                    MikaIcons.share,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (enabled) c.ink else c.ink3,
                )
                Text(
                    stringResource(R.string.file_library_share),
                    color = if (enabled) c.ink else c.ink3,
                    style = MikaType.bodyStrong,
                )
            }
            Row(
                Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (enabled) c.accent else c.accent.copy(alpha = 0.35f))
                    .clickable(enabled = enabled, role = Role.Button, onClick = onAdd)
                    .testTag("file-library-add-selected")
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // While working, an indeterminate spinner replaces the icon, and the label shows
                // progress from done and total (e.g. done=2, total=5).
                if (working) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = c.onAccent,
                        strokeWidth = 2.dp,
                    )
                    // The sharing flag picks the sharing or adding string, and the label is cut to
                    // one ellipsized line so it can't grow the fixed 48dp height.
                    Text(
                        stringResource(
                            if (sharing) R.string.file_library_sharing else R.string.file_library_adding,
                            done, total,
                        ),
                        color = c.onAccent,
                        style = MikaType.label,
                        modifier = Modifier.padding(start = 8.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Icon(
                        MikaIcons.listPlus,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (enabled) c.onAccent else c.onAccent.copy(alpha = 0.6f),
                    )
                    // A positive count is put into the label; at zero the generic add text shows,
                    // always dimmed because enabled is then false.
                    Text(
                        if (count > 0) stringResource(R.string.file_library_add_selected, count)
                        else stringResource(R.string.file_library_add),
                        color = if (enabled) c.onAccent else c.onAccent.copy(alpha = 0.6f),
                        style = MikaType.bodyStrong,
                        modifier = Modifier.padding(start = 7.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
