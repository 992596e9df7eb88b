/*
 * Draws icons in the theme's ink: MIcon, a plain icon, and DirectionalIcon, which mirrors itself
 * in right-to-left layouts so arrows keep pointing the reading way.
 */
package com.pelberio.mika.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** An icon tinted [tint], or the current content colour when unspecified. */
@Composable
fun MIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    Icon(icon, contentDescription, modifier, tint.takeOrElse { LocalContentColor.current })
}

/** Like [MIcon], but flipped horizontally in right-to-left layouts. */
@Composable
fun DirectionalIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    MIcon(icon, contentDescription, if (rtl) modifier.scale(scaleX = -1f, scaleY = 1f) else modifier, tint)
}
