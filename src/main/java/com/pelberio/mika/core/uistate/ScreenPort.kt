/*
 * What a screen tool needs from a screen, phone or web page alike: an element snapshot, a PNG
 * capture, whether the screen shows protected content, and a cheap peek at the state of the last
 * capture. The phone tools also act through it: tapping, typing, scrolling and swiping, going
 * back, pressing a key, and listing and launching apps. Refs are those of the latest snapshot and
 * points are pixels; a screen that cannot do an action answers unsupported_action.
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

    /** Taps the element [ref] of the latest snapshot. */
    suspend fun tap(ref: String): ActionResult = UNSUPPORTED

    /** Taps the pixel at [x], [y]. */
    suspend fun tapAt(x: Int, y: Int): ActionResult = UNSUPPORTED

    /** Types [text] into the field [ref], or into the focused field when [ref] is null. */
    suspend fun typeText(ref: String?, text: String): ActionResult = UNSUPPORTED

    /** Scrolls the content of [ref], or the screen's main scrolling area when null, to show more toward [direction]. */
    suspend fun scroll(direction: ScrollDirection, ref: String?): ActionResult = UNSUPPORTED

    /** Drags a finger from one pixel to another over [durationMs]. */
    suspend fun swipe(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Long): ActionResult = UNSUPPORTED

    /** Goes back one screen. */
    suspend fun back(): ActionResult = UNSUPPORTED

    /** Presses [key]. */
    suspend fun pressKey(key: ScreenKey): ActionResult = UNSUPPORTED

    /** The apps the screen can launch, by label. */
    suspend fun listApps(): List<InstalledApp> = emptyList()

    /** Opens the app [packageName] at its start screen. */
    suspend fun launchApp(packageName: String): ActionResult = UNSUPPORTED
}

/** The answer of a screen that cannot do an action. */
private val UNSUPPORTED = ActionResult.Failed("unsupported_action")

/** Where a scroll brings more content into view. */
enum class ScrollDirection { Up, Down, Left, Right }

/** The keys a screen can press besides back. */
enum class ScreenKey { Enter, Search, Delete, Tab, Escape }

/** An app that can be launched: its package and its shown name. */
data class InstalledApp(val packageName: String, val label: String)

/** What a peek shows. */
data class ScreenPeek(
    /** The error code of the last failed capture, such as display_capture_unavailable. */
    val captureError: String?,
)
