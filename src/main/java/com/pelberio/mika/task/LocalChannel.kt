/*
 * The app's own channel ("local"): deliveries to the phone owner become whatever [post] makes of
 * them (notifications, or turns of the conversation), each result with a fresh result id. It is
 * always reachable and has no inbound messages of its own.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInputSink
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome

/** 本机通道。 */
class LocalChannel(private val post: suspend (Delivery, Int) -> SendOutcome) : Channel {
    override val id: String = "local"
    override val confirms: Boolean = true
    override val supportsImages: Boolean = false

    override fun isAlive(peer: ChannelPeer): Boolean = true

    override fun start(sink: ChannelInputSink): AutoCloseable = AutoCloseable {}

    override fun acknowledge(messageId: String) = Unit

    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome =
        post(delivery, TaskService.nextResultId())
}
