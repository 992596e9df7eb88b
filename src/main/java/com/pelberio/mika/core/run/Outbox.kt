/*
 * Outbound deliveries that must not be lost. prepare records a delivery before it is sent, so a
 * process restart can send it again; deliver sends it through its channel and keeps the entry
 * until the channel reports it delivered. An Uncertain send stays recorded but is not resent
 * blindly. The entries live in an OutboxStore.
 */
package com.pelberio.mika.core.run

/** 一条待投递的消息。 */
data class OutboxEntry(
    val channelId: String,
    val peer: ChannelPeer,
    val delivery: Delivery,
    val state: DeliveryState = DeliveryState.Pending,
)

/** 发件箱的持久化。 */
interface OutboxStore {
    fun all(): List<OutboxEntry>
    fun put(entry: OutboxEntry)
    fun remove(deliveryId: String)
}

/** 发件箱。 */
class Outbox(private val store: OutboxStore) {
    private val lock = Any()

    /** Records [delivery] for [peer] as pending, replacing an entry with the same id. */
    fun prepare(channel: Channel, peer: ChannelPeer, delivery: Delivery) = synchronized(lock) {
        store.put(OutboxEntry(channel.id, peer, delivery))
    }

    /** Sends [delivery] now; only a delivered entry leaves the outbox. */
    suspend fun deliver(channel: Channel, peer: ChannelPeer, delivery: Delivery): DeliveryState {
        prepare(channel, peer, delivery)
        val state = when (runCatching { channel.send(peer, delivery) }.getOrDefault(SendOutcome.Failed)) {
            SendOutcome.Delivered -> DeliveryState.Delivered
            SendOutcome.Failed -> DeliveryState.Failed
            SendOutcome.Uncertain -> DeliveryState.Uncertain
        }
        synchronized(lock) {
            if (state == DeliveryState.Delivered) store.remove(delivery.id)
            else store.put(OutboxEntry(channel.id, peer, delivery, state))
        }
        return state
    }

    /** Entries still waiting to be sent again (pending or failed, never uncertain). */
    fun pending(): List<OutboxEntry> = synchronized(lock) {
        store.all().filter { it.state == DeliveryState.Pending || it.state == DeliveryState.Failed }
    }
}
