/*
 * The operating pace a guide asks for on one web site or in one app (its front matter's pace
 * field). of reads the guide's text; a missing or unknown pace is Normal.
 */
package com.pelberio.mika.core.uistate

enum class PlacePace {
    /** The run's usual pace. */
    Normal,

    /** Slower, more human timing for places that push back on fast input. */
    Slow,
    ;

    companion object {
        fun of(raw: String?): PlacePace =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: Normal
    }
}
