/*
 * The part of the screen the capsule and card may use, in window pixels: the overlay area less
 * the side margin, a top gap under the status bar and the shadow room around each window, lifted
 * above the keyboard when one is up. [width] is the whole screen's, so an edge offset can be
 * measured from either side.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.OverlayArea

data class DockArea(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val width: Int,
) {
    val height: Int get() = bottom - top

    /** This area with its bottom raised above a keyboard whose top is [imeTop]. */
    fun above(imeTop: Int?, gap: Int, room: Int): DockArea {
        if (imeTop == null) return this
        return copy(bottom = (imeTop - gap + room).coerceIn(top, bottom))
    }

    companion object {
        fun of(area: OverlayArea, margin: Int, topGap: Int, room: Int): DockArea = DockArea(
            left = margin - room,
            top = area.insetTop + topGap - room,
            right = area.width - margin + room,
            bottom = area.height - area.insetBottom + room,
            width = area.width,
        )
    }
}
