/*
 * How far an idle capsule fades: four steps, each with its opacity in percent. CapsuleFade dims
 * an untouched pill to [alpha].
 */
package com.pelberio.mika.capsule

enum class CapsuleIdleOpacity(val percent: Int) {
    Faint(25),
    Light(50),
    Medium(75),
    Full(100);

    /** The opacity as a fraction, e.g. 0.75 for Medium. */
    val alpha: Float get() = percent / 100f

    companion object {
        val DEFAULT = Medium
    }
}
