/*
 * One run's line to the person it works for: progress, questions and notices go to the peer on
 * its channel through the outbox, so a failed send is kept for later.
 */
package com.pelberio.mika.core.run

/** 运行与对端的交互通道。 */
class ChannelInteraction(
    private val outbox: Outbox,
    val channel: Channel,
    val peer: ChannelPeer,
) {
    suspend fun send(delivery: Delivery): DeliveryState = outbox.deliver(channel, peer, delivery)
}
