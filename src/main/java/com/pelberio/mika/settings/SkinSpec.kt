/*
 * The skin settings: whether a background image is in use and, when the accent follows the
 * image, the hue taken from it.
 */
package com.pelberio.mika.settings

data class SkinSpec(
    val active: Boolean = false,
    /** Hue in degrees (0..360) the accent follows; null keeps the chosen ThemeAccent. */
    val accentHue: Float? = null,
)
