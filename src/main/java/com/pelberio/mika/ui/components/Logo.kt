/*
 * Draws the app's launcher artwork as a square of the given size, cropped to fill and clipped to
 * rounded corners.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.pelberio.mika.R

/**
 * The default radius is 28% of size, so 48.dp gives 13.44.dp.
 */
@Composable
fun MikaLogo(
    size: Dp,
    modifier: Modifier = Modifier,
    corner: Dp = size * .28f,
    cornerRadius: Dp = corner,
) {
    // Size is set before clip, so the rounded shape fits the fixed square. A null
    // contentDescription marks the image as decorative for accessibility.
    Image(
        painter = painterResource(R.drawable.mika_launcher_art),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius)),
        contentScale = ContentScale.Crop,
    )
}
