/*
 * Shows the phone label inside a list row, deriving its tone from a single readiness flag.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

private class CompanionHomePhoneRow(
    private val phoneLabel: String,
    private val phoneReady: Boolean,
) {

    @Composable
    operator fun invoke(listRow: RowScope, composer: Composer?, changed: Int) {
        RowValue(
            text = phoneLabel,
            tone = if (phoneReady) ValueTone.Ok else ValueTone.Warn,
            1,
            maxWidth = 168.dp,
        )
    }
}
