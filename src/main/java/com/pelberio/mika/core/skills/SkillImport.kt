/*
 * Prepares a skill markdown for sharing: the fields that tie it to this user's history (source,
 * learned_from, updates) are removed.
 */
package com.pelberio.mika.core.skills

/** Sharing and importing of skill text. */
object SkillImport {
    fun shareable(markdown: String): String =
        listOf("source", "learned_from", "updates").fold(markdown) { md, key -> PersonalSkills.withoutField(md, key) }
}
