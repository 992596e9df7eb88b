/*
 * What a configured model can do: whether it accepts images, how large its context window is, and
 * whether its screen grounding (pointing at coordinates) has been verified.
 */
package com.pelberio.mika.core.model

data class Capabilities(
    val vision: Boolean = false,
    val contextTokens: Int = 32_000,
    val groundingVerified: Boolean = false,
)
