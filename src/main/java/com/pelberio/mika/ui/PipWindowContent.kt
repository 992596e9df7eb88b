/*
 * Supplies an AnimatedVisibility body for the open picture-in-picture window. It holds a
 * BoxWithConstraintsScope taken from the enclosing layout. It passes that box's maximum
 * constraints to PipWindow as the available space, together with the frame, flags, insets and
 * callbacks.
 */
package com.pelberio.mika.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.cap.phone.display.PipInput

private class PipWindowContent(
    private val pip: PipUi,
    private val frame: Bitmap?,
    private val webContent: Boolean,
    private val pipInput: PipInput,
    private val operateEnabled: Boolean,
    private val reduceMotion: Boolean,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val topInset: Float,
    private val bottomInset: Float,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
    private val onAttention: () -> Unit,
    private val onClose: () -> Unit,
    private val onUnmute: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // The sizes come from the captured box, not from the AnimatedVisibility scope. They are
        // Int pixel values, for example 1080 by 2400 on a full-screen box. An unbounded box would
        // give Constraints.Infinity.
        with(boxWithConstraints) { PipWindow(pip, frame, webContent, pipInput, operateEnabled, reduceMotion, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(), topInset, bottomInset, onExpand, onCollapse, onAttention, onClose, onUnmute) }
    }
}
