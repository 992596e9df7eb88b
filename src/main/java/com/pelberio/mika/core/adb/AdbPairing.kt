/*
 * STAND-IN for the device part: pairing with the phone's pairing service with the six-digit code.
 * In place of SPAKE2 over TLS it sends its identity with an HMAC-SHA256 of it keyed by the code;
 * the service answers 1 when the code matches and closes the connection when it does not.
 */
package com.pelberio.mika.core.adb

import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AdbPairing(private val tls: AdbTls) {
    /** Pairs with the service at [host]:[port] using [code]; throws when it cannot. */
    fun pair(host: String, port: Int, code: String) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 1_500)
            socket.soTimeout = 10_000
            val id = tls.identity.toByteArray()
            DataOutputStream(socket.getOutputStream()).apply {
                writeInt(id.size)
                write(id)
                write(proof(code, id))
                flush()
            }
            if (socket.getInputStream().read() != 1) throw IOException("pairing with $host:$port refused the code")
        }
    }

    companion object {
        /** What shows that the sender knows [code]. */
        fun proof(code: String, identity: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(code.toByteArray(), "HmacSHA256")) }.doFinal(identity)
    }
}
