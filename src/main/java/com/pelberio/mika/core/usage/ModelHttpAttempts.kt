/*
 * Counts the HTTP attempts of one metered call. counted installs a new instance and reads started
 * after the call ends or fails.
 */
package com.pelberio.mika.core.usage

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element counting the provider HTTP attempts started during one metered call.
 */
class ModelHttpAttempts : AbstractCoroutineContextElement(Key) {
    /**
     * Atomic, so increments from concurrent coroutines that share the context are not lost.
     */
    private val count = AtomicInteger()

    val started: Int get() = count.get()

    fun start() {
        count.incrementAndGet()
    }

    companion object Key : CoroutineContext.Key<ModelHttpAttempts>
}
