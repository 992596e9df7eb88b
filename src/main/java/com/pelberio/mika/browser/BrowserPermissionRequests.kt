/*
 * Permission requests of pages (camera and microphone, location) waiting for the user. Each gets
 * an id, so an answer that arrives after the system's own permission prompt can be matched to the
 * request it belongs to, and a request that was replaced in the meantime is not answered twice.
 */
package com.pelberio.mika.browser

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** One kind of pending page permission request, at most one at a time. */
class BrowserPermissionRequests<T>(private val refuse: (Pending<T>) -> Unit) {
    /** A request: its id, the page origin asking, and the WebView's request object. */
    class Pending<T>(val id: String, val origin: String, val value: T)

    private val _pending = MutableStateFlow<Pending<T>?>(null)
    val pending: StateFlow<Pending<T>?> = _pending.asStateFlow()

    /** Holds [value] from [origin] for the user; a request still waiting is refused first. */
    fun ask(origin: String, value: T) {
        _pending.value?.let(refuse)
        _pending.value = Pending(UUID.randomUUID().toString(), origin, value)
    }

    /** Takes the request [id] out for answering; null when it is no longer pending. */
    fun take(id: String): Pending<T>? {
        val p = _pending.value?.takeIf { it.id == id } ?: return null
        _pending.value = null
        return p
    }
}
