/*
 * Traces one model call across its HTTP attempts. It sits in the coroutine context under Key;
 * the HTTP layer asks it for an Attempt when sending a declared inference request, feeds the
 * response text to that attempt as packets, and finishes the call with a status. Once finished,
 * no further attempts are opened.
 */
package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.InferenceRequest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class TraceCall : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TraceCall>

    private val opened = mutableListOf<Attempt>()

    /** The attempts made so far, oldest first. */
    val attempts: List<Attempt> @Synchronized get() = opened.toList()

    /** How the call ended ("error", ...), or null while it is open. */
    @Volatile
    var status: String? = null
        private set

    @Volatile
    var detail: String? = null
        private set

    /** Opens an attempt for [request]; null once the call is finished. */
    @Synchronized
    fun sending(request: InferenceRequest): Attempt? =
        if (status != null) null else Attempt(request).also { opened += it }

    /** Closes the call with [status] and an optional [detail]; later calls keep the first status. */
    @Synchronized
    fun finish(status: String, detail: String?) {
        if (this.status != null) return
        this.status = status
        this.detail = detail
    }

    /** One HTTP attempt of the call and the response text received for it. */
    class Attempt(val request: InferenceRequest) {
        private val received = StringBuilder()

        val response: String get() = synchronized(received) { received.toString() }

        fun packet(chunk: String) {
            synchronized(received) { received.append(chunk) }
        }
    }
}
