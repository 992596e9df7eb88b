/*
 * Shows overlay content with a scale-and-fade from a transform origin the caller computes from
 * the content's size. When [visible] turns false the content plays its exit and then onDismiss
 * and onExited are called; when the enter has finished, onHidden is called (the card is fully
 * out, so the pill behind it may hide). With reduced motion the changes are immediate.
 */
package com.pelberio.mika.capsule

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
fun OverlayMotion(
    visible: Boolean,
    origin: ((Size) -> TransformOrigin)? = null,
    transformOrigin: ((Size) -> TransformOrigin)? = null,
    onDismiss: () -> Unit = {},
    onHidden: () -> Unit = {},
    onExited: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val reduce = MikaTheme.reduceMotion
    val progress = remember { Animatable(0f) }
    var size by remember { mutableStateOf(Size.Zero) }
    val dismissed by rememberUpdatedState(onDismiss)
    val hidden by rememberUpdatedState(onHidden)
    val exited by rememberUpdatedState(onExited)
    LaunchedEffect(visible) {
        val target = if (visible) 1f else 0f
        if (reduce) progress.snapTo(target) else progress.animateTo(target, tween(if (visible) 220 else 160))
        if (visible) {
            hidden()
        } else {
            dismissed()
            exited()
        }
    }
    val pick = origin ?: transformOrigin
    Box(
        Modifier
            .onSizeChanged { size = Size(it.width.toFloat(), it.height.toFloat()) }
            .graphicsLayer {
                val p = progress.value
                alpha = p
                scaleX = 0.85f + 0.15f * p
                scaleY = 0.85f + 0.15f * p
                this.transformOrigin = pick?.invoke(size) ?: TransformOrigin.Center
            },
    ) {
        content()
    }
}
