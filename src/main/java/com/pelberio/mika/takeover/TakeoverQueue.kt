/*
 * Keeps takeovers in arrival order under the instance lock and compares them by identity. They can
 * join, leave and ask their position, and every real change bumps a counter that observers can
 * collect.
 */
package com.pelberio.mika.takeover

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The line of takeovers waiting for the one screen; only the first may drive
 * it. Owners may leave at any time, and when the front one leaves, the next
 * is told it has reached the front.
 */
class TakeoverQueue {
    /**
     * Guarded by this instance's lock; owners are matched with ===, so two distinct owners that
     * compare equal are still separate entries.
     */
    private val _waiting = mutableListOf<Takeover>()
    private val _changes = MutableStateFlow(0)

    /** Counts every change to the line. */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    @Synchronized fun join(owner: Takeover) {
        // A repeated join is ignored and does not bump the change counter.
        if (_waiting.none { it === owner }) {
            _waiting.add(owner)
            _changes.value = _changes.value + 1
        }
    }

    fun leave(owner: Takeover) {
        val granted = synchronized(this) {
            val wasFirst = _waiting.firstOrNull() === owner
            // An owner that was not waiting returns from leave at once, with no count change and
            // no one told.
            if (!_waiting.removeAll { it === owner }) return
            _changes.value = _changes.value + 1
            // The next owner is told only when the one leaving was at the front and someone is
            // still waiting.
            if (wasFirst) _waiting.firstOrNull() else null
        }
        // The new front is told outside the lock.
        granted?.reachedFront()
    }

    /** True at the front, and also when [owner] is not waiting. */
    @Synchronized fun isFirst(owner: Any): Boolean = _waiting.indexOfFirst { it === owner } <= 0

    /** How many are ahead of [owner], or -1 when it is not waiting. */
    @Synchronized fun ahead(owner: Any): Int = _waiting.indexOfFirst { it === owner }

    /** How many are behind [owner], or 0 when it is not waiting. */
    @Synchronized fun behind(owner: Any): Int {
        val at = _waiting.indexOfFirst { it === owner }
        // With four waiting and owner at index 1, this gives 4 - 1 - 1 = 2 behind.
        return if (at < 0) 0 else _waiting.size - 1 - at
    }
}
