/*
 * Renders the developer group's only entry as one ListRow with the code icon and the developer
 * title string, and sends taps to onOpenDeveloper.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

internal class AdvancedSettingsDeveloperGroupContent(
    private val onOpenDeveloper: (() -> Unit)
) {
    @Composable
    operator fun invoke(
        SubGroup: ColumnScope,
    ) {
        // Nothing else shares this group, so first is fixed at true. The empty value lambda leaves
        // the row with no trailing content from this code.
        ListRow(
            MikaIcons.code,
            stringResource(R.string.settings_developer),
            first = true,
            value = {  },
            onClick = this.onOpenDeveloper,
        )
    }
}
