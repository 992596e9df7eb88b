/*
 * Copies a conversation's inbox files into a branch of it, and checks inbox files before they are
 * attached again.
 */
package com.pelberio.mika.chat

/** Counts of inbox files copied into a new branch and of those that could not be. */
data class BranchCopyResult(
    val copied: Int,
    val failed: Int,
)

interface BranchWorkspace {
    /** Copies the whole inbox of [sourceId] into [targetId]. */
    fun copyInbox(sourceId: String, targetId: String): BranchCopyResult

    /** Copies only [paths] (inbox-relative), one result per path in the same order. */
    fun copyInboxForRetry(sourceId: String, targetId: String, paths: List<String>): List<RetryAttachmentResult>

    /** Whether each of [paths] is still a readable file in the inbox of [conversationId]. */
    fun checkInboxAttachments(conversationId: String, paths: List<String>): List<RetryAttachmentResult>
}
