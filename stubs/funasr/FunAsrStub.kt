/*
 * Stand-in for a FunASR live-recognition server: a loopback WebSocket server (RFC 6455, written on
 * java.net.ServerSocket) speaking the frames voice/FunAsrProtocol sends and reads. Text frames
 * "LANGUAGE:<x>" and "START" open a session ({"event":"started"}); each binary frame of 16-bit PCM
 * is "recognised" by a plain rule, the transcript naming how much audio arrived and whether it was
 * loud ("heard 300 ms tone" / "heard 300 ms silence"), sent as a partial; "STOP" sends the final
 * sentence (unless [sendsFinal] is false, as for a short recording), then {"event":"stopped"} and
 * a close frame.
 */
package stubs.funasr

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Serves each accepted loopback connection on its own daemon thread: a handshake, then a frame
 * loop that logs text frames in [texts], counts PCM samples and sets a loudness flag from binary
 * frames, and ends on STOP or a close frame; close() shuts the listener and every client socket.
 */
class FunAsrStub(private val sendsFinal: Boolean = true) : AutoCloseable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()

    /** Every text frame received, in order. */
    val texts = CopyOnWriteArrayList<String>()

    /** ws:// address to put in the speech settings. */
    val url: String get() = "ws://127.0.0.1:${server.localPort}"

    init {
        Thread {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients += s
                Thread { runCatching { serve(s) }; runCatching { s.close() } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun serve(s: Socket) {
        s.soTimeout = 20_000
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val key = headers.firstOrNull { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        out.flush()
        var samples = 0L
        var loud = false
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val payload = ByteArray(len.toInt()).also { input.readFully(it) }
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Only the opcode bits are read, so the FIN bit and opcode 0 continuation frames are
            // ignored and a fragmented message is never reassembled, unlike RFC 6455, which
            // requires reassembly.
            when (b0 and 0x0f) {
                1 -> {
                    val text = payload.decodeToString()
                    texts += text
                    when {
                        text == "START" -> send(out, """{"event":"started"}""")
                        text == "STOP" -> {
                            if (sendsFinal) send(out, """{"sentences":[{"text":"${transcript(samples, loud)}"}],"is_final":true}""")
                            send(out, """{"event":"stopped"}""")
                            frame(out, 8, byteArrayOf(0x03, 0xe8.toByte()))
                            return
                        }
                    }
                }
                2 -> {
                    for (i in 0 until payload.size / 2) {
                        val v = (payload[2 * i].toInt() and 0xff) or (payload[2 * i + 1].toInt() shl 8)
                        if (abs(v.toShort().toInt()) > 1000) loud = true
                    }
                    samples += payload.size / 2
                    send(out, """{"sentences":[],"partial":"${transcript(samples, loud)}","is_final":false,""" +
                        """"partial_start_ms":0,"duration_ms":${samples / 16}}""")
                }
                8 -> { frame(out, 8, payload); return }
                9 -> frame(out, 10, payload)
            }
        }
    }

    private fun transcript(samples: Long, loud: Boolean) = "heard ${samples / 16} ms " + if (loud) "tone" else "silence"

    private fun send(out: OutputStream, text: String) = frame(out, 1, text.toByteArray())

    @Synchronized
    private fun frame(out: OutputStream, opcode: Int, payload: ByteArray) {
        out.write(0x80 or opcode)
        when {
            payload.size < 126 -> out.write(payload.size)
            else -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
        }
        out.write(payload)
        out.flush()
    }

    private fun readLine(input: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    override fun close() {
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
    }

    private companion object {
        const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}
