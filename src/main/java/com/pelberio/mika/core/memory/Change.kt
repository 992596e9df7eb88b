/*
 * The outcome of a successful memory store write, and the rejection raised when a write is
 * refused.
 */
package com.pelberio.mika.core.memory

/**
 * What a store write changed. [undoToken] lets the change be reverted through MemoryStore.undo.
 */
sealed class Change {
    abstract val undoToken: String

    data class Added(val item: MemoryItem, override val undoToken: String) : Change()
    data class Updated(val item: MemoryItem, override val undoToken: String) : Change()
    data class Forgot(val item: MemoryItem, override val undoToken: String) : Change()
}

/**
 * A refused write. [code] is one of sensitive, too_long, not_found, unavailable or duplicate_id.
 */
class MemoryRejected(val code: String) : Exception(code)
