/*
 * A skill the user owns: its markdown, where it stands (pending, active or suspended), where it
 * was learned from, which saved skill a draft would replace, and the failures recorded against it.
 */
package com.pelberio.mika.core.skills

import kotlinx.serialization.Serializable

/** Lifecycle of a personal skill. */
@Serializable
enum class SkillStatus { pending, active, suspended }

/**
 * One personal skill. [updates] names the saved skill this draft replaces; [failures] holds the
 * reasons of failed uses since it was last restored.
 */
@Serializable
data class PersonalSkill(
    val name: String,
    val markdown: String,
    val status: SkillStatus,
    val learnedFrom: String?,
    val updates: String?,
    val createdAt: Long,
    val failures: List<String>,
    val source: String? = null,
) {
    /** The status a restore returns the skill to: a suspended skill becomes active again. */
    fun restoredStatus(): SkillStatus = if (status == SkillStatus.suspended) SkillStatus.active else status
}
