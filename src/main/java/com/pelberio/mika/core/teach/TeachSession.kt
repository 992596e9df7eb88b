/*
 * Serializable record of one demonstration session, holding its goal, phase, recorded steps and
 * any generated draft.
 */
package com.pelberio.mika.core.teach

import kotlinx.serialization.Serializable

/**
 * A single demonstration session and the steps recorded in it.
 */
@Serializable
data class TeachSession(
    val id: String,
    val goal: String,
    val phase: TeachPhase,
    val steps: List<TeachStep> = emptyList(),
    /** True when not every step of the demonstration was recorded. */
    val truncated: Boolean = false,
    /** Id of the draft generated from this session, or null when there is none yet. */
    val draftId: String? = null,
    val updatedAt: Long = 0,
) {
    /**
     * Returns the first step with a matching id, so duplicate ids resolve to the earliest one, and
     * null when none matches.
     */
    fun step(id: Int): TeachStep? = steps.firstOrNull { it.id == id }
}
