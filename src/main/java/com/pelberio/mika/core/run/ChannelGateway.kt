/*
 * Connects channels to runs: input from a channel's owners is dispatched to the route (stop,
 * confirm, answer, new task), using the thread's active ask to decide whether text answers it.
 */
package com.pelberio.mika.core.run

/** 通道网关：把通道输入交给运行路由。 */
class ChannelGateway(
    val owners: ChannelOwners,
    val route: ChannelRoute,
    private val asks: (threadId: String) -> Delivery.Ask?,
) {
    /** The ask currently waiting in [threadId], if any. */
    fun activeAsk(threadId: String): Delivery.Ask? = asks(threadId)

    /** Starts taking input from [channel]; close the handle to stop. */
    fun start(channel: Channel): AutoCloseable = channel.start(ChannelGatewayStartSink(channel, this))
}

/** 判断对端是否是通道的主人。 */
fun interface ChannelOwners {
    fun isOwner(peer: ChannelPeer): Boolean
}

/** 通道输入落到运行上的动作。 */
interface ChannelRoute {
    suspend fun stop(runId: String?)
    suspend fun confirm(threadId: String, askId: String, choice: String)
    /** True when the run accepted the answer. */
    suspend fun answer(threadId: String, askId: String, text: String): Boolean
    suspend fun cancelAsk(threadId: String)
    suspend fun newTask(peer: ChannelPeer, messageId: String, text: String)
}
