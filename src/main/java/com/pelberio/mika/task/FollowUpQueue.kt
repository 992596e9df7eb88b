/*
 * The durable queue of follow-up messages, one list across conversations in arrival order.
 * Every change is saved at once and counted in changes, which the chat watches.
 */
package com.pelberio.mika.task

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 补充输入队列。 */
class FollowUpQueue(private val store: FileFollowUpQueueStore) {
    private val items = ArrayList(store.load())
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /** Adds [item]; false when an item with its id is queued already. */
    @Synchronized
    fun add(item: QueuedFollowUp): Boolean {
        if (items.any { it.id == item.id }) return false
        items += item
        changed()
        return true
    }

    @Synchronized
    fun contains(conversationId: String): Boolean = items.any { it.conversationId == conversationId }

    @Synchronized
    fun all(): List<QueuedFollowUp> = items.toList()

    /** Removes and returns the unclaimed items of [conversationId] (of all when null), oldest first. */
    @Synchronized
    fun take(conversationId: String?): List<QueuedFollowUp> {
        val taken = items.filter { !it.claimed && (conversationId == null || it.conversationId == conversationId) }
        if (taken.isEmpty()) return taken
        items.removeAll(taken.toSet())
        changed()
        return taken
    }

    /** Removes the item [id]; false when it is not queued. */
    @Synchronized
    fun remove(id: String): Boolean = items.removeAll { it.id == id }.also { if (it) changed() }

    private fun changed() {
        store.save(items)
        _changes.value++
    }
}
