/*
 * A journaled owner message that has not been acknowledged yet: its peer, text, the ask it
 * answers, whether that ask must still be active (null for entries from older journals), and
 * whether it only reports failed images.
 */
package com.pelberio.mika.wechat

import com.pelberio.mika.core.run.ChannelPeer

data class PendingWechatMessage(
    val messageId: String,
    val peer: ChannelPeer,
    val text: String,
    val replyToAskId: String? = null,
    val requireMatchingAsk: Boolean? = null,
    val imageFailure: Boolean = false,
)
