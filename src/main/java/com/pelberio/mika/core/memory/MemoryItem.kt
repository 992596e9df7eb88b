/*
 * One stored memory and the record of where its current wording came from.
 */
package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/**
 * Where a memory's wording came from: [kind] such as "user_said", the user's [quote], the
 * conversation and the time of the change, and the turn origin that was trusted for it.
 */
@Serializable
data class MemorySource(
    val kind: String,
    val quote: String,
    val conversationId: String?,
    val updatedAt: Long,
    val trustedTurn: String? = null,
)

/** One memory entry with its stable [id]. */
@Serializable
data class MemoryItem(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String> = emptyList(),
    val status: MemoryStatus = MemoryStatus.active,
    val pinned: Boolean = false,
    val updatedAt: Long = 0,
    val source: MemorySource? = null,
)
