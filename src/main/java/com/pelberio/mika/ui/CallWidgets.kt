/*
 * Small pieces the call screens share: the expand/collapse arrow, the outcome note of the last
 * call action (announced politely to accessibility services), a foldable section header row and
 * the full-width primary button.
 */
package com.pelberio.mika.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.fillMaxWidth
import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme

/** Down while closed, up while open; decorative, so it has no content description. */
@Composable
internal fun CallExpandIcon(expanded: Boolean) {
    Icon(
        if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = null,
        tint = MikaTheme.colors.ink3,
    )
}

/** A failed result is drawn in the error colour, a successful one muted. */
@Composable
internal fun CallFeedback(result: CallActionResult) {
    FooterNote(
        result.message,
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = if (result.ok) MikaTheme.colors.ink3 else MaterialTheme.colorScheme.error,
    )
}

/** A header row that opens or closes the section under it; the summary sits under the title. */
@Composable
internal fun CallFoldRow(
    icon: ImageVector,
    title: String,
    open: Boolean,
    tag: String,
    summary: String,
    onToggle: () -> Unit,
) {
    ListRow(
        icon = icon,
        title = title,
        subtitle = summary,
        first = true,
        onClick = onToggle,
        modifier = Modifier.testTag(tag),
        trailing = { CallExpandIcon(open) },
    )
}

@Composable
internal fun CallPrimaryButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    MikaButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        kind = ButtonKind.Primary,
        enabled = enabled,
    )
}
