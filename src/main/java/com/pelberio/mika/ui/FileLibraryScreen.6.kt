/*
 * Draws the header used while files in the library are being selected. A single stateless
 * composable takes the selected count and three flags, and reports taps through two callbacks. The
 * caller owns the selection and decides what cancel and select-all actually do. While `working` is
 * true, both buttons are disabled and greyed.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Top bar shown while selecting library files: centered count label,
// with cancel and select-all buttons at the sides.
@Composable
private fun LibrarySelectionTopBar(
    count: Int,
    allSelected: Boolean,
    canSelectAll: Boolean,
    working: Boolean,
    onCancel: () -> Unit,
    onSelectAll: () -> Unit
) {
    val c = MikaTheme.colors
    // The Box lets the title and the button row overlap, so the title stays centred across the
    // full width whatever the button widths are. The status-bar inset is applied before the
    // height, so the 60dp bar sits below the status bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(60.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The 92dp side padding keeps the centred label clear of the buttons, and long text is cut
        // to one ellipsized line.
        Text(
            text = if (count == 0) {
                stringResource(R.string.file_library_select_title)
            } else {
                stringResource(R.string.file_library_selected_count, count)
            },
            style = MikaType.title,
            color = c.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 92.dp)
                .testTag("file-library-selected-count")
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(
                onClick = onCancel,
                enabled = !working,
                contentPadding = PaddingValues(horizontal = 12.dp),
                modifier = Modifier.testTag("file-library-select-cancel")
            ) {
                // The text colour follows the enabled state by hand: ink3 while working, accent
                // otherwise.
                Text(
                    text = stringResource(R.string.cancel),
                    color = if (working) c.ink3 else c.accent,
                    style = MikaType.body
                )
            }
            // The same onSelectAll callback fires whether the label reads select-all or
            // select-none, so the caller must toggle based on its own selection.
            TextButton(
                onClick = onSelectAll,
                enabled = !working && canSelectAll,
                contentPadding = PaddingValues(horizontal = 12.dp),
                modifier = Modifier.testTag("file-library-select-all")
            ) {
                // This button is greyed under the same two conditions that disable it.
                Text(
                    text = stringResource(
                        if (allSelected) {
                            R.string.file_library_select_none
                        } else {
                            R.string.file_library_select_all
                        }
                    ),
                    color = if (working || !canSelectAll) c.ink3 else c.accent,
                    maxLines = 1,
                    style = MikaType.body
                )
            }
        }
    }
}
