/*
 * A pairing with a relay gateway: the gateway's base URL and the device token that lets this phone
 * hold its relay socket there.
 */
package com.pelberio.mika.core.remote

/** 与中继网关的配对。 */
data class RelayPairing(val gateway: String, val deviceToken: String) {
    // The token never appears in logs.
    override fun toString() = "RelayPairing(gateway=$gateway)"
}
