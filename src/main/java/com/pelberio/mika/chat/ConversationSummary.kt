/*
 * One row of the conversation list: id, title, last change, and the pin and origin marks the
 * drawer shows.
 */
package com.pelberio.mika.chat

data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val pinnedAt: Long? = null,
    val pageOrigin: String? = null,
    val branchOrigin: BranchOrigin? = null,
)
