/*
 * Tells a first tap from a double tap on the pill: a second tap within the timeout of the first,
 * from the same input source and within [slop] pixels, is a double tap. settle reports whether a
 * pending first tap has timed out without a second one, which is when a single tap acts.
 */
package com.pelberio.mika.capsule

import kotlin.math.abs

class DoubleTap(timeout: Int, private val slop: Int) {
    val timeoutMs: Long = timeout.toLong()

    enum class Tap { First, Double }

    private var firstAt: Long? = null
    private var firstX = 0f
    private var firstY = 0f
    private var firstSource = 0

    fun tap(at: Long, x: Float, y: Float, source: Int): Tap {
        val previous = firstAt
        if (previous != null && at - previous in 0..timeoutMs && source == firstSource &&
            abs(x - firstX) <= slop && abs(y - firstY) <= slop
        ) {
            firstAt = null
            return Tap.Double
        }
        firstAt = at
        firstX = x
        firstY = y
        firstSource = source
        return Tap.First
    }

    /** True, once, when the pending first tap is at least [timeoutMs] old at [now]. */
    fun settle(now: Long): Boolean {
        val at = firstAt ?: return false
        if (now - at < timeoutMs) return false
        firstAt = null
        return true
    }

    fun reset() {
        firstAt = null
    }
}
