/*
 * The smaller groups of the settings home list: privacy (memory, suggested tasks, app access),
 * other (the Advanced page) and about (version and update). Each row only reports its tap; a
 * null callback leaves its row out.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.PrivacySettingsGroup(
    onOpenMemory: (() -> Unit)?,
    onOpenRecommendations: (() -> Unit)?,
    onOpenAppAccess: () -> Unit,
) {
    var first = true
    if (onOpenMemory != null) {
        ListRow(
            icon = MikaIcons.book,
            title = stringResource(R.string.settings_memory_data),
            first = first,
            onClick = onOpenMemory,
            value = { RowChevron() },
        )
        first = false
    }
    if (onOpenRecommendations != null) {
        ListRow(
            icon = MikaIcons.listChecks,
            title = stringResource(R.string.recommendations_title),
            first = first,
            onClick = onOpenRecommendations,
            value = { RowChevron() },
        )
        first = false
    }
    ListRow(
        icon = MikaIcons.shield,
        title = AppAccessCopy.TITLE,
        subtitle = AppAccessCopy.SUBTITLE,
        first = first,
        onClick = onOpenAppAccess,
        value = { RowChevron() },
    )
}

@Composable
internal fun ColumnScope.OtherSettingsGroup(onOpenAdvanced: () -> Unit) {
    ListRow(
        icon = MikaIcons.gear,
        title = stringResource(R.string.settings_advanced),
        first = true,
        onClick = onOpenAdvanced,
        value = { RowChevron() },
    )
}

/** The version row; a pending update replaces the version with the new one as a link. */
@Composable
internal fun ColumnScope.AboutSettingsGroup(
    onOpenAbout: () -> Unit,
    updateVersion: String?,
    versionName: String,
) {
    ListRow(
        icon = MikaIcons.info,
        title = stringResource(R.string.settings_about_mika),
        first = true,
        onClick = onOpenAbout,
        value = {
            if (updateVersion != null) {
                RowValue(stringResource(R.string.settings_update_to, updateVersion), ValueTone.Link)
            } else {
                RowValue(versionName)
            }
            RowChevron()
        },
    )
}
