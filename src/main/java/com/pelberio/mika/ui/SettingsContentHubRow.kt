/*
 * Fills the trailing slot of the hub settings row with a RowValue that shows hubLabel styled by
 * hubTone, then a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class SettingsContentHubRow(
    private val hubLabel: String,
    private val hubTone: ValueTone
) {
    @Composable
    operator fun invoke(
        SubGroup: RowScope,
    ) {
        // Label and tone both arrive ready-made from the caller and nothing is derived here, so
        // they must be kept consistent where they are computed.
        RowValue(
            text = this.hubLabel,
            tone = this.hubTone
        )
        RowChevron()
    }
}
