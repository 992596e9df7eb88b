package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Trailing content of an on/off row: the localized state and a chevron. */
internal fun AdvancedSettingsToggleRow(on: Boolean): @Composable RowScope.() -> Unit = {
    RowValue(stringResource(if (on) R.string.state_on else R.string.state_off))
    RowChevron()
}
