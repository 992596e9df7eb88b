/*
 * STAND-IN for the device part: a connection to the phone's adbd over wireless debugging. This
 * build carries no ADB wire protocol, so open checks that something listens at the address and
 * then reports that no adb device answers there; the app's own code handles that as a failed
 * connect.
 */
package com.pelberio.mika.core.adb

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

interface AdbConnection : Closeable {
    /** Opens a shell: stream running [command]. */
    fun exec(command: String): AdbStream

    companion object {
        private const val CONNECT_TIMEOUT_MS = 1_500

        fun open(host: String, port: Int, tls: AdbTls): AdbConnection {
            Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
            throw IOException("no adb device answers at $host:$port (${tls.identity})")
        }
    }
}

/** One exec stream: its stdin and its whole output. */
interface AdbStream {
    fun write(bytes: ByteArray)

    /** Reads until the command ends. */
    fun readAll(): String
}
