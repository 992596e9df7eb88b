/*
 * Shows one radio row per ThemeAccent entry, each with a circular swatch in that accent's tone for
 * the current light or dark palette. The selected row comes from themeAccent state, and a new
 * choice is written back through FeatureFlags.setThemeAccent. Skin state only decides whether the
 * rows are enabled.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.SkinSpec
import com.pelberio.mika.settings.ThemeAccent
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.accentTone

@Composable
internal fun ColumnScope.AccentRows(
    skin: State<SkinSpec>,
    themeAccent: State<ThemeAccent>,
    flags: FeatureFlags,
) {
    // Read once per composition so every swatch uses the same palette; the swatch takes the first
    // element of the pair that accentTone returns for this flag.
    val isDark = MikaTheme.colors.isDark()
    // While the skin image supplies the accent hue, the accent rows are disabled.
    val followingImage = skin.value.accentHue != null
    // Entry order sets row order, and index 0 marks the first row through isFirst; only the Blue
    // entry gets the default detail text.
    ThemeAccent.entries.forEachIndexed { i, acc ->
        RadioRow(
            label = accentLabel(acc),
            selected = acc == themeAccent.value,
            enabled = !followingImage,
            detail = if (acc == ThemeAccent.Blue) stringResource(R.string.accent_default) else null,
            isFirst = i == 0,
            onClick = remember(acc.ordinal, themeAccent, flags) {
                {
                    // The click reads themeAccent.value at tap time, so the remembered lambda
                    // stays current although it is keyed on the State object; tapping the selected
                    // accent writes nothing.
                    if (acc != themeAccent.value) flags.setThemeAccent(acc)
                }
            },
            // Swatch in the accent's own tone.
            slot = {
                Box(
                    Modifier
                        .size(18.dp)
                        .background(accentTone(acc, isDark).first, CircleShape)
                )
            },
        )
    }
}
