/*
 * What a screen tool needs from a screen, phone or web page alike: an element snapshot, a PNG
 * capture, whether the screen shows protected content, and a cheap peek at the state of the last
 * capture.
 */
package com.pelberio.mika.core.uistate

interface ScreenPort {
    /** Reads the screen's elements now. */
    suspend fun snapshot(): UiSnapshot

    /** The current screen as PNG bytes, or null when it cannot be captured; peek tells why. */
    suspend fun screenshotPng(): ByteArray?

    /** True while the screen shows content that must not be read or captured. */
    suspend fun isProtected(): Boolean

    /** The screen's state as last seen, without reading the screen again. */
    fun peek(): ScreenPeek
}

/** What a peek shows. */
data class ScreenPeek(
    /** The error code of the last failed capture, such as display_capture_unavailable. */
    val captureError: String?,
)
