/*
 * A screen the user shared with the agent: which app it showed, when it was taken, whether its
 * content may be read, and its text as positioned lines. UserScreenLine is one such line, placed
 * by the 0-999 coordinates of its centre.
 */
package com.pelberio.mika.core.userscreen

/** One saved user screen, looked up by [id]. */
data class UserScreen(
    val id: String,
    /** The app's shown name. */
    val app: String,
    val packageName: String?,
    /** Epoch milliseconds. */
    val takenAt: Long,
    /** True when the app forbids reading this screen; then [lines] is empty. */
    val blocked: Boolean,
    val lines: List<UserScreenLine>,
)

/** A line of screen text at a 0-999 point. */
data class UserScreenLine(val x: Int, val y: Int, val text: String)
