/*
 * Bundles a graphics layer with an on-screen offset so that both can be passed around as one
 * object.
 */
package com.pelberio.mika.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** Holds a backdrop graphics layer together with its observable origin offset. */
internal class GlassBackdrop(internal val layer: GraphicsLayer) {
    /**
     * Snapshot state starting at Offset.Zero, so readers recompose or redraw when it changes.
     */
    internal var origin by mutableStateOf(Offset.Zero)
}
