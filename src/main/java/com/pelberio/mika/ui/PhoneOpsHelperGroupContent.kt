/*
 * Renders two maintenance rows as a composable ColumnScope lambda. The re-pair row always forwards
 * taps to onRepair. The unpair row's colour, tone and click handler depend on whether the helper
 * status is anything other than NotPaired.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.Chevron
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Phone helper maintenance card of PhoneOpsScreen: re-pair and unpair rows.
internal class PhoneOpsHelperGroupContent(
    private val onRepair: () -> Unit,
    private val status: SystemStatus,
    private val confirmUnpair: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        groupCard: ColumnScope,
    ) {
                // Marked first, so this row opens the card, and its click handler is never null.
                ListRow(
                    icon = MikaIcons.link,
                    title = PhoneSetupCopy.REPAIR,
                    subtitle = PhoneSetupCopy.REPAIR_SUBTITLE,
                    first = true,
                    onClick = onRepair,
                    trailingSlot = { Chevron() },
                )
                // Unpairing is only offered (and highlighted) while the helper is paired.
                val unpairable = status.builtinShell != BuiltinShellStatus.NotPaired
                // A tap only sets the shared confirmUnpair flag to true, and nothing is unpaired
                // here. When the helper is NotPaired, the handler is null and the title uses the
                // muted ink3 colour with a neutral tone.
                ListRow(
                    icon = MikaIcons.close,
                    title = PhoneSetupCopy.UNPAIR,
                    subtitle = PhoneSetupCopy.UNPAIR_SUBTITLE,
                    titleColor = if (unpairable) MikaTheme.colors.bad else MikaTheme.colors.ink3,
                    titleTone = if (unpairable) TileTone.Bad else TileTone.Neutral,
                    onClick = if (unpairable) ({ confirmUnpair.value = true }) else null,
                )
    }
}
