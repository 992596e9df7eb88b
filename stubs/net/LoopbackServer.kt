/*
 * Not a stand-in itself: the small HTTP/1.1 + WebSocket server on 127.0.0.1 (port 0) that the
 * stand-ins under stubs/ (hub, mcp, wechat, realtime, bailian, doubao) answer through, since the
 * JDK's httpserver and MockWebServer are not on the class path. One request per connection
 * ("Connection: close"); bodies need a Content-Length. A GET with "Upgrade: websocket" is handed to
 * [webSocket], which accepts it with a [WebSocketPeer] (RFC 6455 text and binary frames, ping/pong,
 * close) or refuses with a status. Worker threads are daemons; close() stops the listener and every
 * open socket.
 */
package stubs.net

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class LoopbackServer(
    private val http: (Request) -> Response,
    /** Answers an upgrade request: null accepts it (then [onOpen] runs), a response refuses it. */
    private val webSocket: (Request) -> Response? = { Response(404, "") },
    private val onOpen: (Request, WebSocketPeer) -> Unit = { _, _ -> },
) : AutoCloseable {
    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        /** Lower-case names. */
        val headers: Map<String, String>,
        val body: String,
    ) {
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
    }

    class Response(
        val status: Int,
        val body: String,
        val contentType: String = "application/json",
        val headers: Map<String, String> = emptyMap(),
    )

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-loopback").apply { isDaemon = true } }
    private val open = ConcurrentLinkedQueue<Socket>()

    val port: Int get() = server.localPort

    init {
        pool.execute {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                open.add(s)
                // Each connection is closed after its one request or WebSocket session. Unlike the
                // HTTP/1.1 default of persistent connections, there is no keep-alive, and write
                // sends "Connection: close" to say so.
                pool.execute { runCatching { serve(s) }; open.remove(s); runCatching { s.close() } }
            }
        }
    }

    private fun serve(s: Socket) {
        s.soTimeout = 30_000
        val input = BufferedInputStream(s.getInputStream())
        val line = readLine(input) ?: return
        val (method, target) = line.split(' ').let { it[0] to it[1] }
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(input) ?: return
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
        }
        // Only a Content-Length body is read. A chunked request body is not decoded and arrives as
        // an empty body, whereas an HTTP/1.1 server must accept chunked transfer coding.
        val body = String(input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0), Charsets.UTF_8)
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val req = Request(method.uppercase(), path, query, headers, body)
        val out = s.getOutputStream()
        if (headers["upgrade"].equals("websocket", ignoreCase = true)) {
            webSocket(req)?.let { write(out, it); return }
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            out.flush()
            s.soTimeout = 0
            val peer = WebSocketPeer(out)
            onOpen(req, peer)
            peer.readLoop(input)
            return
        }
        write(out, runCatching { http(req) }.getOrElse { Response(500, """{"error":"${it.message}"}""") })
    }

    private fun write(out: OutputStream, r: Response) {
        val bytes = r.body.toByteArray()
        // Every status is sent with the reason phrase X rather than the standard phrase for its
        // code. HTTP/1.1 clients are meant to ignore the phrase.
        val head = StringBuilder("HTTP/1.1 ${r.status} X\r\nContent-Type: ${r.contentType}\r\n")
            .append("Content-Length: ${bytes.size}\r\nConnection: close\r\n")
        r.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        out.write(head.append("\r\n").toString().toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.ISO_8859_1)
            if (c == '\n'.code) return b.toString(Charsets.ISO_8859_1).removeSuffix("\r")
            b.write(c)
        }
    }

    override fun close() {
        runCatching { server.close() }
        open.forEach { runCatching { it.close() } }
        pool.shutdownNow()
    }

    /** The server's end of one WebSocket: text frames received queue up in [incoming]. */
    class WebSocketPeer internal constructor(private val out: OutputStream) {
        val incoming = LinkedBlockingQueue<String>()
        @Volatile var closed = false
            private set

        /** The next text frame within [timeoutMs], or null. */
        fun next(timeoutMs: Long = 10_000): String? = incoming.poll(timeoutMs, TimeUnit.MILLISECONDS)

        /** Set in onOpen to take each whole data frame (binary or text, as bytes) instead of [incoming]. */
        @Volatile var onFrame: ((binary: Boolean, data: ByteArray) -> Unit)? = null

        fun send(text: String) = frame(0x1, text.toByteArray())

        fun sendBinary(data: ByteArray) = frame(0x2, data)

        fun close(code: Int = 1000) {
            if (!closed) runCatching { frame(0x8, byteArrayOf((code shr 8).toByte(), code.toByte())) }
            closed = true
        }

        @Synchronized
        private fun frame(opcode: Int, payload: ByteArray) {
            val head = ByteArrayOutputStream()
            head.write(0x80 or opcode)
            when {
                payload.size < 126 -> head.write(payload.size)
                payload.size < 65536 -> { head.write(126); head.write(payload.size shr 8); head.write(payload.size and 0xff) }
                else -> { head.write(127); for (i in 7 downTo 0) head.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
            }
            out.write(head.toByteArray()); out.write(payload); out.flush()
        }

        internal fun readLoop(input: InputStream) {
            val message = ByteArrayOutputStream()
            var binary = false
            while (!closed) {
                val b0 = input.read(); if (b0 < 0) break
                val b1 = input.read(); if (b1 < 0) break
                var len = (b1 and 0x7f).toLong()
                if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
                else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or input.read().toLong() } }
                val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
                val data = input.readNBytes(len.toInt())
                if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (b0 and 0x0f) {
                    0x0, 0x1, 0x2 -> {
                        if (b0 and 0x0f != 0) binary = b0 and 0x0f == 0x2
                        message.write(data)
                        if (b0 and 0x80 != 0) { onFrame?.invoke(binary, message.toByteArray()) ?: incoming.add(message.toString(Charsets.UTF_8)); message.reset() }
                    }
                    0x8 -> { close(); break }
                    0x9 -> frame(0xA, data)
                }
            }
            closed = true
        }
    }
}
