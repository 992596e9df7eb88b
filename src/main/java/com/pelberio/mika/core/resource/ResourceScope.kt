/*
 * Records each resource made through acquire, together with its coroutine context and release
 * action, under a lock that close also takes. close marks the scope closed, snapshots the entries
 * in reverse and clears them, then releases each one in its own context with NonCancellable, so a
 * cancelled caller cannot skip a release. After close, acquire still runs create, but it releases
 * the new resource at once and throws.
 */
package com.pelberio.mika.core.resource

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** 资源所有权域：登记资源的上下文和释放动作。
 * 关闭时按登记的反向顺序在各自上下文中释放资源，并合并释放失败。 */
class ResourceScope {
    private val lock = Any()
    private val entries = ArrayList<Entry>()
    private var closed = false

    /** 在给定上下文中创建资源，并把它的释放动作登记到本域。 */
    suspend fun <T : Any> acquire(
        context: CoroutineContext,
        release: (T) -> Unit,
        create: suspend () -> T,
    ): T = withContext(context) {
        val resource = create()
        val registered = synchronized(lock) {
            // ArrayList.add returns true, so registered is false only when the scope is already
            // closed; the lambda captures the created resource for a later release.
            !closed && entries.add(Entry(context) { release(resource) })
        }
        // 域已关闭时不再登记，立即释放刚创建的资源
        if (!registered) {
            release(resource)
            throw IllegalStateException("Resource scope is closed.")
        }
        resource
    }

    /** 反向释放已登记资源；首个失败被抛出，其余失败作为 suppressed 附加。 */
    suspend fun close() {
        val owners = synchronized(lock) {
            closed = true
            val owners = entries.asReversed().toList()
            entries.clear()
            owners
        }
        var failure: Throwable? = null
        owners.forEach { owner ->
            try {
                // For A acquired before B, B is released first, and a failure in B still lets A be
                // released.
                withContext(owner.context + NonCancellable) { owner.release() }
            } catch (closingFailure: Throwable) {
                val currentFailure = failure
                if (currentFailure == null) failure = closingFailure
                else currentFailure.addSuppressed(closingFailure)
            }
        }
        failure?.let { throw it }
    }

    /** 资源所属的协程上下文和释放动作。 */
    private class Entry(val context: CoroutineContext, val release: () -> Unit)
}
