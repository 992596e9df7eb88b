/*
 * Outcome of copying or checking one inbox file for a retried or branched turn.
 */
package com.pelberio.mika.chat

enum class RetryAttachmentStatus { COPIED, FAILED, OVER_LIMIT }

/** [sizeBytes] is known only for a file that was copied or found. */
data class RetryAttachmentResult(
    val path: String,
    val status: RetryAttachmentStatus,
    val sizeBytes: Long? = null,
)
