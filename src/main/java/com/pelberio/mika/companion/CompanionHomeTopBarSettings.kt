/*
 * Fills a top bar row with a single gear icon button. The button's label is the settings title
 * string, and a click runs the captured onSettings callback directly.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons

private class CompanionHomeTopBarSettings(
    private val onSettings: () -> Unit,
) {

    @Composable
    operator fun invoke(topBar: RowScope, composer: Composer?, changed: Int) {
        BarIconButton(MikaIcons.Gear, stringResource(R.string.settings_title), onSettings)
    }
}
