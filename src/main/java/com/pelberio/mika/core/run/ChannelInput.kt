/*
 * One inbound message from a channel peer: stop a run, answer a confirmation, or plain text, which
 * may reply to a question Mika asked.
 */
package com.pelberio.mika.core.run

/** 通道输入。 */
sealed class ChannelInput {
    abstract val peer: ChannelPeer

    /** Stop [runId], or the thread's current run when null. */
    data class Stop(override val peer: ChannelPeer, val runId: String? = null) : ChannelInput()

    /** The answer [choice] to the confirmation ask [askId]. */
    data class Confirm(override val peer: ChannelPeer, val askId: String, val choice: String) : ChannelInput()

    /**
     * Free text. [replyToAskId] is the ask it replies to; with [requireMatchingAsk] a reply whose
     * ask is no longer active must not start a new task.
     */
    data class Text(
        override val peer: ChannelPeer,
        val messageId: String,
        val text: String,
        val replyToAskId: String? = null,
        val requireMatchingAsk: Boolean = false,
    ) : ChannelInput()
}
