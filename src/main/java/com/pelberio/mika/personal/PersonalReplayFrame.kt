/*
 * One recorded frame of a personal task's phone replay: the conversation, when it was written,
 * its size, generation and hash, and the JPEG as base64.
 */
package com.pelberio.mika.personal

import kotlinx.serialization.Serializable

@Serializable
data class PersonalReplayFrame(
    val conversationId: String,
    val at: Long,
    val width: Int,
    val height: Int,
    val generation: Int,
    val sha256: String,
    val imageBase64: String,
)
