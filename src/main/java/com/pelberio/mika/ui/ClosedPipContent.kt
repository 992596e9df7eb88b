/*
 * Supplies an AnimatedVisibility body for the closed picture-in-picture state. It renders
 * ClosedPip, flagged for attention when the mode is NeedsYou, and lifts it clear of the bottom
 * inset.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

private class ClosedPipContent(
    private val pip: PipUi,
    private val reduceMotion: Boolean,
    private val onReopen: () -> Unit,
    private val onAttention: () -> Unit,
    private val bottomInset: Float,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // bottomInset is in pixels, so it is converted with the current density. For example, 48px
        // at density 2.0 gives 24dp, for 36dp of bottom padding in total.
        val bottomInsetDp = with(LocalDensity.current) { bottomInset.toDp() }
        // The first argument is true only for PipMode.NeedsYou. Every other mode passes false.
        ClosedPip(pip.mode == PipMode.NeedsYou, reduceMotion,
            Modifier.padding(end = 12.dp, bottom = bottomInsetDp + 12.dp), onReopen, onAttention)
    }
}
