/*
 * Holds one serializable task tied to a conversation and source. Its status is a free string
 * starting at "queued", and terminal matches it case-sensitively, so "Completed" is not terminal
 * but "partial" is.
 */
package com.pelberio.mika.core.personal

import kotlinx.serialization.Serializable

@Serializable
data class PersonalTask(
    val id: String,
    val conversationId: String,
    val title: String,
    val goal: String,
    val sourceId: String,
    val at: Long,
    val status: String = "queued",
    val detail: String = "",
    val result: String? = null,
    val delivered: Boolean = false,
) {
    // True once the task has reached a final status.
    val terminal: Boolean get() = status in setOf("completed", "failed", "cancelled", "partial")
}
