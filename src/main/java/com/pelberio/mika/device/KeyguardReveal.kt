/*
 * Chooses a fallback element from candidate rectangles and computes its midpoint. fallbackTarget
 * returns null when the window has no positive size. Otherwise it keeps clickable, non-digit
 * candidates with a positive size that lie fully inside the window and cover at least
 * minAreaFraction of its area, then returns the largest. center gives that rectangle's midpoint.
 */
package com.pelberio.mika.device

object KeyguardReveal {
    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
        /**
         * Multiplying as Long keeps a large width times height from overflowing Int.
         */
        val area: Long get() = width.toLong() * height
    }

    data class Candidate(
        val bounds: Bounds,
        val clickable: Boolean,
        val digit: Boolean
    )

    fun fallbackTarget(
        candidates: List<Candidate>,
        window: Bounds,
        minAreaFraction: Float
    ): Bounds? {
        if (!window.isValid()) return null
        /**
         * Example: a 1000x2000 window with fraction 0.1 gives a minimum area of 200000.
         */
        val minArea = window.area * minAreaFraction
        return candidates
            .filter { it.clickable && !it.digit && it.bounds.isValid() && it.bounds.inside(window) }
            .filter { it.bounds.area >= minArea }
            .maxByOrNull { it.bounds.area }
            ?.bounds
    }

    fun center(bounds: Bounds): Pair<Int, Int> {
        // Integer division truncates, so left 0 and right 5 give x = 2.
        return (bounds.left + bounds.right) / 2 to (bounds.top + bounds.bottom) / 2
    }

    private fun Bounds.isValid(): Boolean = right > left && bottom > top

    private fun Bounds.inside(window: Bounds): Boolean =
        left >= window.left && top >= window.top && right <= window.right && bottom <= window.bottom
}
