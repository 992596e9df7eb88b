/*
 * Renders the recovery group's only entry as a single ListRow with the wrench icon and the
 * recovery title string, and forwards taps to onOpenRecovery.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

internal class AdvancedSettingsMaintenanceGroupContent(
    private val onOpenRecovery: (() -> Unit)
) {
    @Composable
    operator fun invoke(
        SubGroup1: ColumnScope,
    ) {
        // As the sole row in its group it is always passed first = true. Its value lambda is
        // empty, so it adds no trailing content of its own.
        ListRow(
            MikaIcons.wrench,
            stringResource(R.string.settings_recovery),
            first = true,
            value = {  },
            onClick = this.onOpenRecovery,
        )
    }
}
