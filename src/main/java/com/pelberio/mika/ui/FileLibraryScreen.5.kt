/*
 * Draws the top bar of the file library screen: a back button, a one-line title that fills the
 * free width, and a rounded "select" pill at the end. The pill is enabled only while selection is
 * allowed and no work is running, and it dims whenever it is disabled. Both actions are passed in
 * as callbacks, so the bar keeps no state of its own.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Must be assigned before LibraryTopBar first composes, because reading an unassigned lateinit
 * property throws.
 */
private lateinit var LibraryTitleStyle: TextStyle

@Composable
private fun LibraryTopBar(canSelect: Boolean, working: Boolean, onBack: () -> Unit, onSelect: () -> Unit) {
    val c = MikaTheme.colors
    // Pads below the status bar inset, so the 64 dp minimum height is measured below the system
    // bar.
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 64.dp)
            .padding(start = 4.dp, end = 12f.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarIconButton(MikaIcons.back, stringResource(R.string.back), onBack)
        // The weight of 1f makes the title take all leftover width, which pushes the select pill
        // to the end edge.
        Text(
            stringResource(R.string.file_library_title),
            modifier = Modifier
                .weight(1f)
                .padding(start = 4f.dp),
            style = LibraryTitleStyle,
            color = c.ink,
            maxLines = 1,
        )
        // Clipping before background rounds the fill, and clickable comes before padding so the
        // padded area is tappable. When canSelect is true but working is true, the pill is not
        // clickable and shows at 0.4 alpha.
        Row(
            Modifier
                .clip(RoundedCornerShape(13.dp ))
                .background(c.fill)
                .clickable(enabled = canSelect && !working, role = Role.Button, onClick = onSelect)
                .testTag("file-library-select")
                .alpha(if (canSelect && !working) 1f else 0.4f)
                .padding(horizontal = 12f.dp, vertical = 9f.dp),
            horizontalArrangement = Arrangement.spacedBy(6f.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null contentDescription because the text beside it labels the button.
            Icon(
                MikaIcons.listChecks,
                contentDescription = null,
                modifier = Modifier.size(17f.dp),
                tint = c.ink2,
            )
            Text(
                stringResource(R.string.file_library_select),
                style = MikaType.label,
                color = c.ink2,
            )
        }
    }
}
