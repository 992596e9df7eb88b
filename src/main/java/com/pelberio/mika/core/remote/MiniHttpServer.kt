/*
 * A small blocking HTTP/1.1 server for the remote endpoints. One accept thread hands each
 * connection to a worker pool; a connection carries one request and is closed after the reply.
 * Peers other than loopback are served only when lanPolicy admits the (local, peer) address pair.
 * Bodies need a Content-Length and are capped, and headers are read with a timeout, so a slow or
 * oversized request cannot hold a worker for long.
 */
package com.pelberio.mika.core.remote

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 简易 HTTP 服务器。 */
class MiniHttpServer(
    private val bind: InetSocketAddress,
    private val handler: (HttpRequest) -> HttpResponse,
    private val lanPolicy: (local: InetAddress, peer: InetAddress) -> Boolean,
    private val onError: (Throwable) -> Unit = {},
) {
    @Volatile private var socket: ServerSocket? = null
    @Volatile private var workers: ExecutorService? = null

    /** The bound port, -1 while stopped. */
    val port: Int get() = socket?.localPort ?: -1

    @Throws(IOException::class)
    fun start() {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(bind)
        val pool = Executors.newFixedThreadPool(WORKERS)
        socket = s
        workers = pool
        Thread({ accept(s, pool) }, "mika-http-accept").apply { isDaemon = true }.start()
    }

    fun stop() {
        runCatching { socket?.close() }
        workers?.shutdownNow()
        socket = null
        workers = null
    }

    private fun accept(s: ServerSocket, pool: ExecutorService) {
        while (!s.isClosed) {
            val client = try {
                s.accept()
            } catch (e: SocketException) {
                break
            } catch (e: IOException) {
                onError(e)
                continue
            }
            val peer = client.inetAddress
            if (!peer.isLoopbackAddress && !lanPolicy(client.localAddress, peer)) {
                runCatching { client.close() }
                continue
            }
            runCatching { pool.execute { serve(client) } }.onFailure { runCatching { client.close() } }
        }
    }

    private fun serve(client: Socket) {
        client.use { c ->
            try {
                c.soTimeout = READ_TIMEOUT_MS
                val input = BufferedInputStream(c.getInputStream())
                val response = (try { read(input, c.inetAddress) } catch (e: IllegalArgumentException) { null })?.let { req ->
                    try {
                        handler(req)
                    } catch (e: Exception) {
                        onError(e)
                        HttpResponse.json(500, buildJsonObject { put("error", "internal_error") })
                    }
                } ?: HttpResponse(400, "Bad request", "text/plain")
                write(c, response)
            } catch (e: IOException) {
                onError(e)
            }
        }
    }

    /** Parses one request, or null when it is malformed or too large. */
    private fun read(input: InputStream, remote: InetAddress): HttpRequest? {
        val requestLine = line(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return null
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val l = line(input) ?: return null
            if (l.isEmpty()) break
            val colon = l.indexOf(':')
            if (colon <= 0) return null
            headers[l.substring(0, colon).trim().lowercase()] = l.substring(colon + 1).trim()
            if (headers.size > MAX_HEADERS) return null
        }
        if (headers["transfer-encoding"] != null) return null
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        if (length < 0 || length > MAX_BODY) return null
        val body = input.readNBytes(length)
        if (body.size != length) return null
        val target = parts[1]
        val q = target.indexOf('?')
        val path = if (q < 0) target else target.substring(0, q)
        val query = if (q < 0) emptyMap() else target.substring(q + 1).split('&').filter { it.isNotEmpty() }
            .associate {
                val eq = it.indexOf('=')
                if (eq < 0) decode(it) to "" else decode(it.substring(0, eq)) to decode(it.substring(eq + 1))
            }
        return HttpRequest(parts[0].uppercase(), decode(path), remote, query, headers, String(body, Charsets.UTF_8))
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    /** One CRLF-terminated header line, or null at end of stream or past the length cap. */
    private fun line(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) break
            if (out.size() >= MAX_LINE) return null
            out.write(b)
        }
        return out.toString(Charsets.ISO_8859_1).removeSuffix("\r")
    }

    private fun write(c: Socket, r: HttpResponse) {
        val body = r.body.toByteArray(Charsets.UTF_8)
        val head = buildString {
            append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n")
            append("Content-Type: ").append(r.contentType).append("\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n")
            r.headers.forEach { (k, v) -> append(k).append(": ").append(v).append("\r\n") }
            append("\r\n")
        }
        val out = c.getOutputStream()
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 201 -> "Created"; 202 -> "Accepted"; 204 -> "No Content"
        400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
        405 -> "Method Not Allowed"; 409 -> "Conflict"; 429 -> "Too Many Requests"
        else -> if (status >= 500) "Server Error" else "Status"
    }

    companion object {
        private const val WORKERS = 8
        private const val READ_TIMEOUT_MS = 60_000
        private const val MAX_LINE = 8 * 1024
        private const val MAX_HEADERS = 64
        private const val MAX_BODY = 1 shl 20
    }
}
