/*
 * The card's size setting inside the card's composition: the scale as a composition local, a
 * density shrunk or grown by a factor, and the shadow room (in dp) kept around the pill and the
 * card so their shadows are not clipped by their windows.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density

val LocalCapsuleCardScale = staticCompositionLocalOf { CapsuleCardScale.DEFAULT }

/** [density] with its density and font scale multiplied by [factor]. */
fun zoomed(density: Density, factor: Float): Density =
    Density(density.density * factor, density.fontScale)

/** Shadow room around the capsule's windows, in dp. */
const val capsuleShadowRoom = 12f
