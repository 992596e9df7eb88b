/*
 * Receives a drag on an overlay's drag handle: start, each move as the offset from the touch-down
 * point in pixels, and the release with the final offset.
 */
package com.pelberio.mika.cap.phone.a11y

interface OverlayDrag {
    fun start()
    fun move(dx: Float, dy: Float)
    fun end(dx: Float, dy: Float)
}
