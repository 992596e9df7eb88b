/*
 * Builds the self-config settings row and delegates its trailing control to
 * DuringWorkSelfConfigSwitch. The row tap, which sends the negated selfConfig, and the switch both
 * go through the same onSelfConfig callback, so the caller alone holds the state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
fun ColumnScope.DuringWorkSelfConfigRow(
    selfConfig: Boolean,
    onSelfConfig: (Boolean) -> Unit,
) {
    ListRow(
        icon = MikaIcons.spark,
        title = stringResource(R.string.settings_self_config),
        subtitle = stringResource(R.string.settings_self_config_sub),
        showDivider = true,
        onClick = { onSelfConfig(!selfConfig) },
        trailing = {
            DuringWorkSelfConfigSwitch(selfConfig = selfConfig, onSelfConfig = onSelfConfig)
        },
    )
}
