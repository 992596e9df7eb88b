/*
 * Fills the trailing slot of the phone-operations row with a PhoneOpsPill built from the given
 * SystemStatus, followed by a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.RowChevron

internal class SettingsContentPhoneOpsRow(
    private val status: SystemStatus
) {
    @Composable
    operator fun invoke(
        SubGroup: RowScope,
    ) {
        // The pill is emitted before the chevron, so in this RowScope the chevron sits after it at
        // the row's end.
        PhoneOpsPill(status)
        RowChevron()
    }
}
