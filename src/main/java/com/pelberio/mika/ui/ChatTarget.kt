package com.pelberio.mika.ui

/**
 * Where a jump lands in a conversation. The messages panel turns these into a
 * scroll plus a short-lived highlight.
 *
 * A steer that has taken hold can show two bubbles: the user's own note and
 * the reply to it. A target names one of those, never "the steer".
 */
sealed interface ChatTarget {

    /** What the user told the guide. [steerIndex] null = the opening goal. */
    data class Message(val turnIndex: Int, val steerIndex: Int?) : ChatTarget

    /** What the guide answered a follow-up with. */
    data class Reply(
        val turnIndex: Int,
        /** Index among the exchange's steers that are not withdrawn. */
        val steerIndex: Int,
        /** true = the note's interruption line rather than its finished reply. */
        val interrupted: Boolean,
    ) : ChatTarget

    /** The turn's working-file strip. */
    data class Files(val turnIndex: Int) : ChatTarget

    /** A turn's outcome strip. */
    data class Status(val turnIndex: Int) : ChatTarget
}
