/*
 * Draws the update section of the about screen as three rows: check for updates, an auto-update
 * switch and the changelog. The rows open nothing themselves; they write an AboutSheet value into
 * the shared sheetState, which the caller reads to pick a sheet, or they call onCheck. Before a
 * manual check starts, the current update.manualRounds is stored in waitingRound.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.AboutScreenUpdateGroup(
    update: UpdateState,
    sheetState: MutableState<AboutSheet>,
    onCheck: () -> Unit,
    waitingRound: MutableIntState,
    autoUpdate: Boolean,
    onAutoUpdate: (Boolean) -> Unit,
) {
    val checkValue = AboutCopy.checkValue(update)
    val icon = MikaIcons.refresh
    val title = AboutCopy.CHECK
    // The subtitle follows update.hasUpdate, the same flag that decides what a click does.
    val sub = if (update.hasUpdate) AboutCopy.CHECK_SUB_NEW else AboutCopy.CHECK_SUB
    // Opens the update sheet when an update is known, otherwise starts a manual check unless one is running.
    val onCheckClick: () -> Unit = remember(update, sheetState, onCheck) {
        {
            if (update.hasUpdate) {
                sheetState.value = AboutSheet.Update
            } else if (update.status != CheckStatus.Checking) {
                // Written before onCheck, so waitingRound holds the round count from before this
                // check, e.g. 2 while the new check runs.
                waitingRound.intValue = update.manualRounds
                onCheck()
            }
        }
    }
    ListRow(icon, title, sub, true, onClick = onCheckClick) {
        TrailingValue(checkValue)
        RowChevron()
    }
    // This row has no click of its own; only the switch changes the setting, showing autoUpdate
    // and reporting toggles to onAutoUpdate.
    ListRow(MikaIcons.refresh, stringResource(R.string.about_auto_update), stringResource(R.string.about_auto_update_detail)) {
        MikaSwitch(autoUpdate, onAutoUpdate, Modifier.testTag("auto-update-switch"))
    }
    // Keyed only on sheetState, since the handler reads nothing else.
    val onChangelogClick: () -> Unit = remember(sheetState) {
        { sheetState.value = AboutSheet.Changelog }
    }
    ListRow(MikaIcons.lines, AboutCopy.CHANGELOG, AboutCopy.CHANGELOG_SUB, onClick = onChangelogClick) {
        RowChevron()
    }
}
