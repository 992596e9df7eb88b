/*
 * Shows a single tappable self-check row as a composable ColumnScope lambda and forwards taps to
 * onOpenSelfCheck.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.Chevron
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

// Self-check row of the recovery screen.
internal class RecoverySelfCheckGroupContent(
    private val onOpenSelfCheck: () -> Unit,
) {
    @Composable
    operator fun invoke(
        groupCard: ColumnScope,
    ) {
                // Marked first as the card's only row, with a chevron as its trailing content.
                ListRow(
                    icon = MikaIcons.bug,
                    title = stringResource(R.string.selfcheck_title),
                    subtitle = stringResource(R.string.selfcheck_row_sub),
                    first = true,
                    onClick = onOpenSelfCheck,
                    trailingSlot = { Chevron() },
                )
    }
}
