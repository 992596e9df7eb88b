/*
 * Where a library file came from: the conversation, the turn and (for a follow-up) the steer whose
 * message carried it, plus the turn's run id and time.
 */
package com.pelberio.mika.chat

/** One place a file appeared in a conversation. [steerIndex] null = the turn's opening goal. */
data class FileSource(
    val conversationId: String,
    val turnIndex: Int,
    val steerIndex: Int?,
    val runId: String?,
    val atMs: Long?,
)
