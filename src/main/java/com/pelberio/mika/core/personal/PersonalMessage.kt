/*
 * One entry of the personal chat: a user message, an assistant reply or notice, or a task card
 * (role "task", whose text is the task title and taskId the task). handled is false only for user
 * input still waiting for a reply.
 */
package com.pelberio.mika.core.personal

import kotlinx.serialization.Serializable

@Serializable
data class PersonalMessage(
    val id: String,
    val role: String,
    val text: String,
    val at: Long,
    val taskId: String? = null,
    val handled: Boolean = true,
    val error: Boolean = false,
) {
    /** The text as part of the conversation: assistant replies lose any echoed metadata. */
    fun conversationText(): String = if (role == "assistant") stripReplyMetadata(text) else text
}
