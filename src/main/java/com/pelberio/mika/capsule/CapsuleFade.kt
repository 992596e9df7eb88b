/*
 * How visible the pill is: full while it has something to say, and for idle pills a fade from
 * full to the chosen idle opacity over the first three seconds without a touch.
 */
package com.pelberio.mika.capsule

object CapsuleFade {
    private const val HOLD_MS = 1_200L
    private const val FADE_MS = 3_000L

    fun alpha(kind: CapsuleKind, needCount: Int, pill: Boolean, idleMs: Long, idleAlpha: Float): Float {
        // A run that needs the user, or a pill carrying text, never fades.
        if (needCount > 0 || kind == CapsuleKind.NeedsYou || kind == CapsuleKind.HandedOver || !pill) return 1f
        if (idleMs <= HOLD_MS) return 1f
        if (idleMs >= FADE_MS) return idleAlpha
        val t = (idleMs - HOLD_MS).toFloat() / (FADE_MS - HOLD_MS)
        return 1f + (idleAlpha - 1f) * t
    }
}
