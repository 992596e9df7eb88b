/*
 * A messaging surface runs can be started from and report back to (the local notifications, a
 * WeChat bot, ...). Inbound messages go to the sink registered by start; outbound deliveries are
 * sent per peer and report whether they certainly arrived.
 */
package com.pelberio.mika.core.run

/** 消息通道。 */
interface Channel {
    val id: String
    /** Whether the channel can carry confirmation answers. */
    val confirms: Boolean
    val supportsImages: Boolean

    /** Whether [peer] can still be sent to on this channel. */
    fun isAlive(peer: ChannelPeer): Boolean

    /** Starts delivering inbound input to [sink] until the returned handle is closed. */
    fun start(sink: ChannelInputSink): AutoCloseable

    /** Marks an inbound message as handled so it is not delivered again. */
    fun acknowledge(messageId: String)

    suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome
}

/** 发送结果；Uncertain 表示可能已送达，不能盲目重发。 */
enum class SendOutcome { Delivered, Failed, Uncertain }

/** 接收通道输入。 */
fun interface ChannelInputSink {
    suspend fun receive(input: ChannelInput)
}
