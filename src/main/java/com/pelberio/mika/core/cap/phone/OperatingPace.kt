/*
 * The operating pace the user picks for phone work: Normal acts at once and types at machine
 * speed, Human pauses before each action and types key by key. A place whose guide asks for a
 * Slow pace gets the human timing even under Normal.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.PlacePace

enum class OperatingPace {
    Normal,
    Human,
    ;

    /** The pause before each action in an app. */
    fun appPacing(): AppPacing = when (this) {
        Normal -> AppPacing.off
        Human -> AppPacing(HUMAN_PAUSE_MS)
    }

    /** The delay range between typed characters in a place with pace [place]; 0..0 types at once. */
    fun typing(place: PlacePace): LongRange =
        if (this == Human || place == PlacePace.Slow) HUMAN_KEY_MS else 0L..0L

    private companion object {
        val HUMAN_PAUSE_MS = 300L..1_200L
        val HUMAN_KEY_MS = 60L..180L
    }
}
