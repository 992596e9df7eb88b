/*
 * Bundles the picture-in-picture layer arguments into a no-argument composable. Unlike
 * AgentPipContentLambda, it also carries the content width and height, and it has no reopen
 * callback. Each call forwards everything unchanged to PipWindow.
 */
package com.pelberio.mika.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import com.pelberio.mika.cap.phone.display.PipInput

/** Composable callback that renders the picture-in-picture layer with its captured arguments. */
private class AgentPipLayerLambda(
    private val pip: PipUi,
    private val frame: Bitmap?,
    private val webContent: Boolean,
    private val pipInput: PipInput,
    private val operateEnabled: Boolean,
    private val reduceMotion: Boolean,
    private val topInset: Float,
    private val bottomInset: Float,
    private val contentWidth: Float,
    private val contentHeight: Float,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
    private val onAttention: () -> Unit,
    private val onClose: () -> Unit,
    private val onUnmute: () -> Unit,
) : @Composable () -> Unit {
    /**
     * The captured values are fixed vals, so different frames, sizes or flags need a new instance.
     */
    @Composable
    override fun invoke() {
            // The order must match AgentPipLayer's parameters. Same-typed neighbours such as
            // topInset and bottomInset, or contentWidth and contentHeight, would still compile if
            // swapped.
            PipWindow(pip, frame, webContent, pipInput, operateEnabled, reduceMotion, contentWidth, contentHeight, topInset, bottomInset, onExpand, onCollapse, onAttention, onClose, onUnmute)
    }
}
