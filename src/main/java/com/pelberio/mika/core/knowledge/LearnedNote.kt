/*
 * One piece of app knowledge learned from runs: the markdown about an app or site, its stage, and
 * for a revision draft the key of the note it would replace and that note's text at drafting time.
 */
package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable

@Serializable
data class LearnedNote(
    val name: String,
    val text: String,
    val stage: AppKnowledgeStage = AppKnowledgeStage.Draft,
    val revises: String? = null,
    val previous: String? = null,
    val replaced: Boolean = false,
    val updatedAt: Long = 0,
)
