/*
 * The stages of a demonstration session, from waiting for a goal through recording, review and
 * drafting to a saved draft.
 */
package com.pelberio.mika.core.teach

import kotlinx.serialization.Serializable

/** Where a teach session stands. */
@Serializable
enum class TeachPhase {
    Idle, Ready, Recording, Paused, Interrupted, Reviewing, Drafting, Saved;

    /** Only a recording session takes accessibility events. */
    fun collects(): Boolean = this == Recording

    /** A live watch (recording or paused) keeps a task from starting. */
    fun blocksTasks(): Boolean = this == Recording || this == Paused
}
