/*
 * The card's size setting: four steps, each scaling the card's density by [factor].
 */
package com.pelberio.mika.capsule

enum class CapsuleCardScale(val factor: Float) {
    Small(0.85f),
    Normal(1f),
    Large(1.15f),
    Larger(1.3f);

    companion object {
        val DEFAULT = Normal
    }
}
