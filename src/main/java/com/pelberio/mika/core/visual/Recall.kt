/*
 * One screenshot a run took, kept so the model can look at it again later: its shot id, the step
 * that took it, the app that was on screen, the PNG and the screen's text at that moment.
 */
package com.pelberio.mika.core.visual

class Recall(
    val shotId: Int,
    val step: Int,
    /** The app on screen, or null when no snapshot told. */
    val packageName: String?,
    val png: ByteArray,
    /** The screen's text, empty when there was no snapshot. */
    val text: String,
)
