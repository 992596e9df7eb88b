/*
 * Stand-in for a self-hosted SearXNG instance: a loopback HTTP server answering
 * GET /search?q=...&format=json with SearXNG's JSON shape ({"query", "results": [{title, url,
 * content}]}) over the pages it was given, a page matching when every query word occurs in its
 * title or text. Without format=json it answers 403, as SearXNG does when JSON is not enabled.
 */
package stubs.search

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SearxngStub(private val pages: List<Page>) : AutoCloseable {
    data class Page(val title: String, val url: String, val text: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The instance's base address, as the search settings take it. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/search") { ex ->
            val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val query = params["q"].orEmpty()
            val words = query.lowercase().split(' ').filter { it.isNotBlank() }
            val (status, body) = if (params["format"] != "json") 403 to "Forbidden" else 200 to buildJsonObject {
                put("query", query)
                put("results", buildJsonArray {
                    pages.filter { p -> words.all { w -> w in (p.title + " " + p.text).lowercase() } }.forEach { p ->
                        add(buildJsonObject { put("title", p.title); put("url", p.url); put("content", p.text) })
                    }
                })
            }.toString()
            val bytes = body.encodeToByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
