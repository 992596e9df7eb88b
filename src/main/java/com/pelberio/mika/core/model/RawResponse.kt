/*
 * A provider HTTP response reduced to what the clients read: the status, the body text and the
 * Retry-After header. A traced response also carries an observer for chunks read later.
 */
package com.pelberio.mika.core.model

data class RawResponse(
    val status: Int,
    val body: String,
    val retryAfter: String?,
    /** Receives further body chunks that belong to the same traced attempt; null when untraced. */
    val observer: ((String) -> Unit)? = null,
)
