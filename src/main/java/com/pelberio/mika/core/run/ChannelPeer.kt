/*
 * The other end of a channel conversation: which channel, which person on it, and the Mika thread
 * the exchange belongs to.
 */
package com.pelberio.mika.core.run

/** 通道对端。 */
data class ChannelPeer(
    val channelId: String,
    val peerId: String,
    val threadId: String,
)
