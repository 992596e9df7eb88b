package com.pelberio.mika.ui

/**
 * One pending jump to a chat position.
 *
 * The serial tells two jumps to the same (conversation, target) apart.
 */
data class ChatJump(
    val conversationId: String,
    val target: ChatTarget,
    val serial: Long,
)
