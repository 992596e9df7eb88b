/*
 * Bundles the picture-in-picture arguments into an object that Compose can call as a no-argument
 * composable. Each call forwards the values captured at construction, unchanged, to
 * AgentPip.
 */
package com.pelberio.mika.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import com.pelberio.mika.cap.phone.display.PipInput

/** Composable callback that renders the picture-in-picture content with its captured arguments. */
private class AgentPipContentLambda(
    private val pip: PipUi,
    private val frame: Bitmap?,
    private val webContent: Boolean,
    private val pipInput: PipInput,
    private val operateEnabled: Boolean,
    private val reduceMotion: Boolean,
    private val topInset: Float,
    private val bottomInset: Float,
    private val onReopen: () -> Unit,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
    private val onAttention: () -> Unit,
    private val onClose: () -> Unit,
    private val onUnmute: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Every field is a val, so recompositions that call the same instance always render the same
     * frame, flags and insets; showing new state takes a new instance.
     */
    @Composable
    override fun invoke() {
            // The order must match AgentPip's parameters. Neighbours share types (Booleans,
            // Floats, callbacks), so a swapped pair would still compile.
            AgentPip(pip, frame, webContent, pipInput, operateEnabled, reduceMotion, topInset, bottomInset, onReopen = onReopen, onExpand = onExpand, onCollapse = onCollapse, onAttention = onAttention, onClose = onClose, onUnmute = onUnmute)
    }
}
