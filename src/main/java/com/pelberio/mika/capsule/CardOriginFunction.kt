/*
 * Lets the controller compute the card's transform origin from its size, as a plain function
 * value.
 */
package com.pelberio.mika.capsule

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin

internal class CardOriginFunction(
    private val controller: CapsuleController,
) : Function1<Size, TransformOrigin> {
    override fun invoke(size: Size): TransformOrigin =
        controller.cardOrigin(size)
}
