/*
 * Lists one radio row per ThemeMode entry, in declaration order, and marks the row whose mode
 * equals the observed themeMode state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.ui.components.RadioRow

@Composable
fun ColumnScope.LanguageThemeRows(
    themeMode: State<ThemeMode>,
    flags: FeatureFlags,
) {
    // Tapping the current mode writes nothing; any other mode is stored in flags.themeMode. Only
    // the first row draws a divider.
    ThemeMode.entries.forEachIndexed { index, mode ->
        RadioRow(
            title = appearanceLabel(mode),
            selected = mode == themeMode.value,
            onClick = {
                if (mode != themeMode.value) flags.themeMode = mode
            },
            subtitle = if (mode == ThemeMode.System) {
                // Only System carries a detail subtitle.
                stringResource(R.string.appearance_system_detail)
            } else {
                null
            },
            showDivider = index == 0,
        )
    }
}
