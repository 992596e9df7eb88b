/*
 * Shared look of the text a list row shows at its end: the style of a detail value and the widest
 * a detail column may grow before it ends in an ellipsis.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaType

internal object ListRowTheme {
    val detailStyle: TextStyle get() = MikaType.value
    val detailColumnMax: Dp = 180.dp
}
