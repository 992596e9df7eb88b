/*
 * Delivers a run's result through the outbox. prepare records the result (and, on channels that
 * carry images, the shared image files) before anything is sent, so recovery can send them after
 * a restart; send delivers them and reports how the result itself went.
 */
package com.pelberio.mika.task

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.Outbox

/** 结果投递。 */
object ResultDelivery {
    private val IMAGE = Regex("""\.(png|jpe?g|webp|gif)$""", RegexOption.IGNORE_CASE)

    fun prepare(outbox: Outbox, channel: Channel, peer: ChannelPeer, result: Delivery.Result, files: List<SharedFile>) {
        outbox.prepare(channel, peer, result)
        if (!channel.supportsImages) return
        files.filter { IMAGE.containsMatchIn(it.name) }.forEachIndexed { i, f ->
            outbox.prepare(channel, peer, Delivery.Image("${result.id}:image:$i", result.threadId, f.uri, f.size, f.sha256))
        }
    }

    /** Sends the result, then the images prepared with it. */
    suspend fun send(outbox: Outbox, channel: Channel, peer: ChannelPeer, result: Delivery.Result): DeliveryState {
        val state = outbox.deliver(channel, peer, result)
        outbox.pending().filter { it.delivery.id.startsWith("${result.id}:image:") }
            .forEach { outbox.deliver(channel, peer, it.delivery) }
        return state
    }
}
