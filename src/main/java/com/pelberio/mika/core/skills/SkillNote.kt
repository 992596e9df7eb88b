/*
 * A note shown under a run about a skill: a new draft to review, or a skill suspended after it
 * failed and that the user may restore or delete.
 */
package com.pelberio.mika.core.skills

/**
 * [draftId] is set for a drafted skill; [suspended] holds the name of a skill the run suspended.
 */
data class SkillNote(
    val name: String,
    val draftId: String? = null,
    val suspended: String? = null,
)
