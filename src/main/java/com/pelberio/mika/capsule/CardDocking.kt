/*
 * Geometry of the card: its tallest height on a screen, where its top goes for a fraction, how a
 * vertical drag moves it and the fraction a release leaves it at. The fraction places the card's
 * centre within the free height of the panel.
 */
package com.pelberio.mika.capsule

object CardDocking {
    /** The tallest the card's content may be on a screen [screenH] tall, inside [a]. */
    fun maxHeight(screenH: Int, a: DockArea, room: Int): Int =
        minOf(a.height - room * 2, (screenH * MAX_SHARE).toInt()).coerceAtLeast(0)

    /** The card's top for [fraction], with the column [full] tall measured in [base], fitted in [a]. */
    fun y(fraction: Float, base: DockArea, a: DockArea, full: Int, h: Int): Int {
        val centre = base.top + full / 2 + (fraction.coerceIn(0f, 1f) * (base.height - full).coerceAtLeast(0)).toInt()
        return CapsuleDocking.fitY(centre - h / 2, a, h)
    }

    /** The top of a card dragged [dy] from [startY], kept inside both areas where they overlap. */
    fun dragY(startY: Int, dy: Float, base: DockArea, a: DockArea, full: Int, h: Int): Int =
        CapsuleDocking.fitY(startY + dy.toInt(), a, h)

    /** The fraction a card whose top is [y] stands at. */
    fun release(y: Int, base: DockArea, full: Int): Float {
        val free = base.height - full
        return if (free <= 0) 0.5f else ((y - base.top).toFloat() / free).coerceIn(0f, 1f)
    }

    private const val MAX_SHARE = 0.72f
}
