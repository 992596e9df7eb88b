/*
 * STAND-IN for the device part: pairing with the phone's pairing service (SPAKE2 over TLS) with
 * the six-digit code. This build carries no pairing protocol, so pair checks that the pairing
 * port answers and then reports that pairing is not available.
 */
package com.pelberio.mika.core.adb

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class AdbPairing(private val tls: AdbTls) {
    /** Pairs with the service at [host]:[port] using [code]; throws when it cannot. */
    fun pair(host: String, port: Int, code: String) {
        Socket().use { it.connect(InetSocketAddress(host, port), 1_500) }
        throw IOException("pairing with $host:$port is not available for ${tls.identity} (code of ${code.length} digits)")
    }
}
