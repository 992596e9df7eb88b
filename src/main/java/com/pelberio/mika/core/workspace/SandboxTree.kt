/*
 * Coordinates access to the sandbox's files. Commands, shells and imports run in shared sections
 * that may overlap; an exclusive section (a reset or a cleared workspace) first revokes every
 * lease held by a long-running process, then waits for the shared sections to end and keeps new
 * ones out until it is done.
 */
package com.pelberio.mika.core.workspace

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Shared/exclusive gate over the sandbox tree, plus the leases of running processes. */
class SandboxTree {
    private val entry = Mutex()
    private val active = MutableStateFlow(0)
    private val leases = ConcurrentHashMap.newKeySet<Lease>()

    /** A running process's hold on the tree; [onRevoke] stops it when an exclusive section starts. */
    inner class Lease internal constructor(private val onRevoke: () -> Unit) : AutoCloseable {
        @Volatile
        var revoked: Boolean = false
            private set

        internal fun revoke() {
            revoked = true
            runCatching(onRevoke)
        }

        override fun close() {
            leases.remove(this)
        }
    }

    /** Runs [block] alongside other shared sections; it waits while an exclusive one runs. */
    suspend fun <T> shared(block: suspend () -> T): T {
        entry.withLock { active.update { it + 1 } }
        try {
            return block()
        } finally {
            active.update { it - 1 }
        }
    }

    /** Registers a lease; [onRevoke] runs when an exclusive section starts. */
    fun lease(onRevoke: () -> Unit): Lease = Lease(onRevoke).also { leases.add(it) }

    /** Revokes all leases, waits for shared sections to end and runs [block] alone. */
    suspend fun <T> exclusive(block: suspend () -> T): T = entry.withLock {
        leases.toList().forEach { it.revoke(); leases.remove(it) }
        active.first { it == 0 }
        block()
    }
}
