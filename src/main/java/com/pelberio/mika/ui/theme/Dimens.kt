/*
 * Holds the app's fixed measures: spacing steps (MikaSpace), component sizes (MikaSize), corner
 * radii (MikaRadius) and the shapes built from them (MikaShapes).
 */
package com.pelberio.mika.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

object MikaSpace {
    val s4 = 4.dp
    val s8 = 8.dp
    val s12 = 12.dp
    val s16 = 16.dp
    val s20 = 20.dp
    val s24 = 24.dp
    val S10 = 10.dp
    @get:JvmName("getS12Alias")
    val S12 = s12
    val S14 = 14.dp

    /** Medium gap. */
    val m = s16

    /** Horizontal page margin. */
    val page = 16.dp
}

object MikaSize {
    val tile = 30.dp
    val tileIcon = 18.dp
    val icon = 24.dp
    val smallIcon = 16.dp
    val iconButton = 44.dp
    val rowMin = 52.dp
}

object MikaRadius {
    val card = 14.dp
    val tile = 8.dp
}

object MikaShapes {
    val card: Shape = RoundedCornerShape(MikaRadius.card)
    val tile: Shape = RoundedCornerShape(MikaRadius.tile)
    val pill: Shape = CircleShape
}
