/*
 * A failure of the realtime voice session, by kind, with the provider's or socket's code when
 * one is known. The message carries no credentials or payload.
 */
package com.pelberio.mika.calls

class VolcRealtimeException(
    val kind: Kind,
    val code: Long? = null,
) : Exception("Realtime session failed: $kind" + (code?.let { " ($it)" } ?: "")) {
    enum class Kind { AUTH, RATE_LIMITED, TIMEOUT, NETWORK, BACKPRESSURE, PROVIDER, PROTOCOL }
}
