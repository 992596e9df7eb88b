/*
 * Draws the quit entry as a lone ListRow with a title, a subtitle line and the theme's bad colour
 * as its accent, and sends taps to onQuit.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

internal class AdvancedSettingsQuitGroupContent(
    private val onQuit: (() -> Unit)
) {
    @Composable
    operator fun invoke(
        SubGroup: ColumnScope,
    ) {
        // It is the only row in its group, so first = true. The accent is read from
        // MikaTheme.colors when this runs, so it follows the active theme rather than a fixed
        // colour.
        ListRow(
            MikaIcons.power,
            stringResource(R.string.quit_title),
            stringResource(R.string.quit_row_sub),
            first = true,
            value = {  },
            accent = MikaTheme.colors.bad,
            onClick = this.onQuit,
        )
    }
}
