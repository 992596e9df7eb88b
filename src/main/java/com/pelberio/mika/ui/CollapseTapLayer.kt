/*
 * Supplies an AnimatedVisibility body that covers the whole area with a faint shadow-coloured
 * scrim. Any tap on the scrim calls onCollapse.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.pelberio.mika.ui.theme.MikaTheme

private class CollapseTapLayer(
    private val onCollapse: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // copy sets alpha to 0.12 outright rather than scaling the theme colour's own alpha.
        // pointerInput is keyed on Unit, so the tap detector is started once and is not restarted
        // on recomposition.
        Box(
            Modifier.fillMaxSize().background(MikaTheme.colors.floatShadow.copy(alpha = .12f)).pointerInput(Unit) { detectTapGestures { onCollapse() } },
        )
    }
}
