/*
 * Draws the about icon inside a row bar, handing the click handler and update flag to
 * BarIconButton with the localized about_check description.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun RowScope.AboutButton(
    onAbout: () -> Unit,
    updateAvailable: Boolean,
) {
    // The updateAvailable flag is passed straight through, so how an available update is shown is
    // decided by BarIconButton.
    BarIconButton(
        icon = MikaIcons.info,
        contentDescription = stringResource(R.string.about_check),
        onClick = onAbout,
        updateAvailable = updateAvailable,
    )
}
