/*
 * How long the agent pauses before it acts in an app, so that it moves at a person's pace rather
 * than a machine's. A pause is drawn from [pauseMs] and stretched by the app's own PlacePace; off
 * never pauses.
 */
package com.pelberio.mika.core.cap.phone

/** The pause range before each action in an app. */
data class AppPacing(val pauseMs: LongRange) {
    companion object {
        /** No pauses. */
        val off = AppPacing(0L..0L)
    }
}
