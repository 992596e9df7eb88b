/*
 * STAND-IN for the device part: a connection to the phone's adbd over wireless debugging. It
 * speaks adb's message framing (CNXN, OPEN, WRTE, OKAY, CLSE: a 24-byte little-endian header and
 * its payload) over a plain socket; the TLS layer that a real adbd asks for after CNXN is left
 * out. An adbd that has not paired with this app closes the connection, which reads as the
 * refused handshake (an SSLException) that a real one gives.
 */
package com.pelberio.mika.core.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLException

interface AdbConnection : Closeable {
    /** Opens a shell: stream running [command]. */
    fun exec(command: String): AdbStream

    companion object {
        private const val CONNECT_TIMEOUT_MS = 1_500
        private const val READ_TIMEOUT_MS = 10_000
        private const val VERSION = 0x01000001
        private const val MAX_DATA = 256 * 1024

        fun open(host: String, port: Int, tls: AdbTls): AdbConnection {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = READ_TIMEOUT_MS
                val wire = AdbWire(socket)
                wire.send(AdbWire.CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
                val reply = try {
                    wire.read()
                } catch (e: EOFException) {
                    throw SSLException("adbd at $host:$port refused ${tls.identity}")
                }
                if (reply.command != AdbWire.CNXN) throw IOException("no adb device answers at $host:$port")
                return WireConnection(wire)
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }
    }
}

/** One exec stream: its stdin and its whole output. */
interface AdbStream {
    fun write(bytes: ByteArray)

    /** Reads until the command ends. */
    fun readAll(): String
}

/** adb's messages on one socket. */
internal class AdbWire(private val socket: Socket) : Closeable {
    class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private val input = DataInputStream(socket.getInputStream())
    private val output = socket.getOutputStream()

    @Synchronized
    fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        output.write(header.array())
        output.write(data)
        output.flush()
    }

    fun read(): Message {
        val header = ByteArray(HEADER).also(input::readFully)
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.int
        val arg0 = b.int
        val arg1 = b.int
        val data = ByteArray(b.int).also(input::readFully)
        return Message(command, arg0, arg1, data)
    }

    override fun close() = socket.close()

    companion object {
        const val HEADER = 24
        const val CNXN = 0x4e584e43
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
    }
}

private class WireConnection(private val wire: AdbWire) : AdbConnection {
    private var nextId = 1

    override fun exec(command: String): AdbStream {
        val local = nextId++
        wire.send(AdbWire.OPEN, local, 0, "exec:$command\u0000".toByteArray())
        val reply = wire.read()
        if (reply.command != AdbWire.OKAY) throw IOException("adbd refused exec: $command")
        val remote = reply.arg0
        return object : AdbStream {
            override fun write(bytes: ByteArray) {
                wire.send(AdbWire.WRTE, local, remote, bytes)
                if (wire.read().command != AdbWire.OKAY) throw IOException("stream closed")
            }

            override fun readAll(): String {
                val out = StringBuilder()
                while (true) {
                    val m = wire.read()
                    when (m.command) {
                        AdbWire.WRTE -> {
                            out.append(String(m.data))
                            wire.send(AdbWire.OKAY, local, remote)
                        }
                        AdbWire.CLSE -> return out.toString()
                    }
                }
            }
        }
    }

    override fun close() = wire.close()
}
