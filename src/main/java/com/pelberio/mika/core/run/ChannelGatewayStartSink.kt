/*
 * Drops input from another channel or from a non-owner, then dispatches by kind. Stop goes
 * straight to the route. Confirm is forwarded only when it matches the active ask of kind Confirm
 * and the channel supports confirms. Text either answers a matching Input ask, or is acknowledged
 * and dropped, or cancels any active ask and starts a new task.
 */
package com.pelberio.mika.core.run

/** 把通道输入转交给运行路由；答案只在被接受时才确认消息。 */
internal class ChannelGatewayStartSink(
    private val channel: Channel,
    private val gateway: ChannelGateway,
) : ChannelInputSink {
    override suspend fun receive(input: ChannelInput) {
        if (input.peer.channelId != channel.id || !gateway.owners.isOwner(input.peer)) return
        when (input) {
            is ChannelInput.Stop -> gateway.route.stop(input.runId)
            is ChannelInput.Confirm -> {
                val ask = gateway.activeAsk(input.peer.threadId)
                if (ask?.askId == input.askId && ask.kind == Delivery.Ask.Kind.Confirm &&
                    channel.confirms
                ) {
                    gateway.route.confirm(input.peer.threadId, ask.askId, input.choice)
                }
            }
            is ChannelInput.Text -> {
                val ask = gateway.activeAsk(input.peer.threadId)
                when {
                    input.replyToAskId != null && ask?.askId == input.replyToAskId &&
                        ask.kind == Delivery.Ask.Kind.Input -> {
                        val answered =
                            gateway.route.answer(input.peer.threadId, ask.askId, input.text)
                        // The message is acknowledged only when the route reports the answer as
                        // accepted; otherwise it stays unacknowledged.
                        if (answered) channel.acknowledge(input.messageId)
                    }
                    // A reply to a stale or non-Input ask that demands a match is acknowledged but
                    // neither answers nor starts a task.
                    input.replyToAskId != null && input.requireMatchingAsk ->
                        channel.acknowledge(input.messageId)
                    else -> {
                        if (ask != null) gateway.route.cancelAsk(input.peer.threadId)
                        gateway.route.newTask(input.peer, input.messageId, input.text)
                    }
                }
            }
        }
    }
}
