/*
 * A note shown under a run about what it did to memory: saved, updated, forgot, or proposed an
 * entry awaiting approval. It carries the tokens the chat needs to undo or approve the change.
 */
package com.pelberio.mika.core.memory

/**
 * [action] is saved, updated, forgot or pending; [content] is the wording at the time of the
 * change, used when the entry no longer exists.
 */
data class MemoryNote(
    val action: String,
    val content: String,
    val memoryId: String? = null,
    val undoToken: String? = null,
    val pendingId: String? = null,
) {
    /** The line to show, preferring the entry's current wording in [item]. */
    fun text(item: MemoryItem?): String {
        val label = when (action) {
            "updated" -> "更新了记忆"
            "forgot" -> "忘掉了"
            "pending" -> "想记住"
            else -> "记住了"
        }
        return "$label：${item?.content ?: content}"
    }
}
