/*
 * Builds small Compose pieces for a file library screen: a radio-style filter row that tints and
 * checks the chosen option, a muted header above a group of entries, and a helper that turns an
 * epoch-millisecond timestamp into a short localized month-and-day label. All of them draw their
 * colors and text styles from the shared Mika theme, and none holds state of its own.
 */
package com.pelberio.mika.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The row keeps no selection state: the caller passes selected and must change it in onClick,
 * while selectable announces the row to accessibility services as a radio button.
 */
@Composable
private fun FilterMenuItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = MikaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) c.accentSoft else Color.Transparent)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the label only the width left after the 16dp marker, so a long label is
        // cut to one line with an ellipsis instead of pushing the marker out.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) c.accent else c.ink,
            style = MikaType.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (selected) {
            Icon(
                imageVector = MikaIcons.check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.accent,
            )
        } else {
            // Keeps the label width the same whether or not the check is shown
            Spacer(Modifier.size(16.dp))
        }
    }
}

@Composable
private fun LibraryDayHeader(label: String) {
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 13.dp, end = 10.dp, bottom = 5.dp),
        color = MikaTheme.colors.ink3,
        style = MikaType.label,
    )
}

@Composable
private fun dayLabel(at: Long?): String {
    // A null time maps to a fixed string resource instead of a date.
    if (at == null) return stringResource(R.string.file_library_unknown_time)
    val locale = Locale.getDefault()
    // getBestDateTimePattern orders month and day for the locale, such as "MMM d" in US English.
    // The formatter is rebuilt only when the default locale changes between recompositions.
    val formatter = remember(locale) {
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(locale, "MMMd"),
            locale,
        )
    }
    // The device's current zone is read on every call, so the same instant can fall on different
    // days in different zones.
    val zoned = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
    return formatter.format(zoned)
}
