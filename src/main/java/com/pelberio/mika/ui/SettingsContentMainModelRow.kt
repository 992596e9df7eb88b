/*
 * Fills the trailing slot of the main-model settings row with a chevron, preceded by the model
 * name or, when mainModel is null, the not-set string.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

internal class SettingsContentMainModelRow(
    private val mainModel: String?
) {
    @Composable
    operator fun invoke(
        SubGroup: RowScope,
    ) {
        // Only null falls back to the not-set text. An empty string is not null, so it is passed
        // through and shown as is.
        RowValue(
            text = mainModel ?: stringResource(R.string.settings_not_set)
        )
        RowChevron()
    }
}
