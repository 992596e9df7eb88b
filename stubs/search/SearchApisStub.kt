/*
 * Stand-in for the hosted search APIs the app's clients call, all on one loopback server (the
 * settings' endpoint replaces each service's host, the path stays): You.com keyless
 * GET /v1/agents/search?query&count and keyed POST /v1/search (X-API-Key), Jina GET /?q (bearer
 * key), Exa POST /search (x-api-key, numResults) and Keiro Labs POST /api/search (bearer key and
 * apiKey in the body). A missing or wrong key gets 401, another method 405. Each answers in its
 * service's JSON shape with the given pages that hold every query word in their title or text.
 */
package stubs.search

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.net.LoopbackServer
import stubs.net.LoopbackServer.Response

class SearchApisStub(private val key: String, private val pages: List<SearxngStub.Page>) : AutoCloseable {
    private val server = LoopbackServer(::answer)

    /** The address to put in a provider's endpoint setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    private fun answer(r: LoopbackServer.Request): Response {
        val body = if (r.method == "POST") Json.parseToJsonElement(r.body).jsonObject else JsonObject(emptyMap())
        fun arg(name: String) = body[name]?.jsonPrimitive?.content
        val (method, given, query, count) = when (r.path) {
            "/v1/agents/search" -> Call("GET", key, r.query["query"], r.query["count"])
            "/v1/search" -> Call("POST", r.headers["x-api-key"], arg("query"), arg("count"))
            "/" -> Call("GET", r.bearer, r.query["q"], null)
            "/search" -> Call("POST", r.headers["x-api-key"], arg("query"), arg("numResults"))
            "/api/search" -> Call("POST", r.bearer?.takeIf { it == arg("apiKey") }, arg("query"), null)
            else -> return Response(404, """{"error":"not found"}""")
        }
        if (r.method != method) return Response(405, """{"error":"method not allowed"}""")
        if (given != key) return Response(401, """{"error":"invalid api key"}""")
        val words = query.orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val found = pages.filter { p -> words.all { it in (p.title + " " + p.text).lowercase() } }
            .take(count?.toIntOrNull() ?: 10)
        fun list(snippet: String) = buildJsonArray {
            found.forEach { p -> add(buildJsonObject { put("title", p.title); put("url", p.url); put(snippet, p.text) }) }
        }
        val json = when (r.path) {
            "/v1/agents/search", "/v1/search" -> buildJsonObject { put("results", buildJsonObject { put("web", list("description")) }) }
            "/" -> buildJsonObject { put("code", 200); put("data", list("description")) }
            "/search" -> buildJsonObject { put("results", list("text")) }
            else -> buildJsonObject { put("data", buildJsonObject { put("search_results", list("snippet")) }) }
        }
        return Response(200, json.toString())
    }

    private data class Call(val method: String, val key: String?, val query: String?, val count: String?)

    override fun close() = server.close()
}
