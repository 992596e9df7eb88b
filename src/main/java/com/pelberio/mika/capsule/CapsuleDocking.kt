/*
 * Geometry of the pill: where it sits on its side, how a drag is clamped into the dock area, how
 * a height maps to a fraction of the area and back, and which side and height a release docks to.
 */
package com.pelberio.mika.capsule

object CapsuleDocking {
    /** The left-gravity x of a window [w] wide docked on [side]. */
    fun dockedX(side: DockSide, a: DockArea, w: Int): Int =
        if (side == DockSide.Left) a.left else a.right - w

    fun dragX(x: Int, a: DockArea, w: Int): Int = x.coerceIn(a.left, (a.right - w).coerceAtLeast(a.left))

    fun fitY(y: Int, a: DockArea, h: Int): Int = y.coerceIn(a.top, (a.bottom - h).coerceAtLeast(a.top))

    /** The top of an item [itemH] tall whose position is [fraction] of the free height. */
    fun y(fraction: Float, a: DockArea, itemH: Int): Int =
        a.top + (fraction.coerceIn(0f, 1f) * (a.height - itemH).coerceAtLeast(0)).toInt()

    fun fraction(y: Int, a: DockArea, itemH: Int): Float {
        val free = a.height - itemH
        return if (free <= 0) 0f else ((y - a.top).toFloat() / free).coerceIn(0f, 1f)
    }

    /** The dock for a window dropped at [x], [y]: the nearer side, at its height in [base]. */
    fun release(x: Int, y: Int, w: Int, h: Int, a: DockArea, base: DockArea): CapsuleDock {
        val side = if (x + w / 2 < (a.left + a.right) / 2) DockSide.Left else DockSide.Right
        return CapsuleDock(side, fraction(y, base, h))
    }

    /** The x offset from the screen edge of [side] for a window with that side's gravity. */
    fun edgeOffset(side: DockSide, a: DockArea): Int =
        if (side == DockSide.Left) a.left else a.width - a.right
}
