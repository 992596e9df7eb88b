/*
 * Shows the card scale in a row's trailing slot, using the text that
 * CapsuleSettingsCopy.scaleLabel gives for it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.ui.components.RowValue

@Composable
internal fun RowScope.CapsuleCardScaleRowContent(
    cardScale: CapsuleCardScale,
) {
    RowValue(CapsuleSettingsCopy.scaleLabel(cardScale))
}
