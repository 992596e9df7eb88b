/*
 * Stand-in for an external MCP server reached over streamable HTTP (what McpServerStore's
 * HttpConnection speaks): JSON-RPC 2.0 over POST at /mcp, plain JSON replies. initialize answers
 * the server info and hands out an Mcp-Session-Id that later calls must carry; a notification gets
 * 202; tools/list offers one tool, "add" (sum of numbers a and b); tools/call runs it and answers
 * its text content, or an isError result for a bad argument. With [token] set, requests need
 * "Authorization: Bearer <token>" (401 otherwise).
 */
package stubs.mcp

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import stubs.net.LoopbackServer

class McpToolServerStub(private val token: String? = null) : AutoCloseable {
    private val session = UUID.randomUUID().toString()
    private val calls = AtomicInteger()

    /** tools/call requests answered so far. */
    val toolCalls: Int get() = calls.get()

    private val server = LoopbackServer(http = { req ->
        when {
            req.method != "POST" || req.path != "/mcp" -> LoopbackServer.Response(404, "{}")
            token != null && req.bearer != token -> LoopbackServer.Response(401, """{"error":"unauthorized"}""")
            else -> answer(Json.parseToJsonElement(req.body).jsonObject, req.headers["mcp-session-id"])
        }
    })

    val url: String get() = "http://127.0.0.1:${server.port}/mcp"

    private fun answer(msg: JsonObject, sessionHeader: String?): LoopbackServer.Response {
        val id = msg["id"] ?: return LoopbackServer.Response(202, "", "text/plain")
        val method = msg["method"]?.jsonPrimitive?.content
        if (method != "initialize" && sessionHeader != session) return LoopbackServer.Response(400, """{"error":"no session"}""")
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        val result: JsonObject = when (method) {
            "initialize" -> buildJsonObject {
                put("protocolVersion", params["protocolVersion"]?.jsonPrimitive?.content ?: "2025-03-26")
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "adder"); put("version", "1") }
            }
            "tools/list" -> TOOLS
            "tools/call" -> { calls.incrementAndGet(); call(params) }
            else -> return reply(id, null, "Method not found: $method")
        }
        return reply(id, result, null)
    }

    private fun reply(id: JsonElement, result: JsonObject?, error: String?) = LoopbackServer.Response(200, buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id)
        if (result != null) put("result", result) else putJsonObject("error") { put("code", -32601); put("message", error) }
    }.toString(), headers = mapOf("Mcp-Session-Id" to session))

    override fun close() = server.close()

    companion object {
        /** The tools/list result: the one "add" tool. */
        val TOOLS: JsonObject = buildJsonObject {
            putJsonArray("tools") {
                addJsonObject {
                    put("name", "add")
                    put("description", "Adds two numbers.")
                    putJsonObject("inputSchema") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("a") { put("type", "number") }
                            putJsonObject("b") { put("type", "number") }
                        }
                        putJsonArray("required") { add(kotlinx.serialization.json.JsonPrimitive("a")); add(kotlinx.serialization.json.JsonPrimitive("b")) }
                    }
                }
            }
        }

        /** Runs one tools/call: the text content of a+b, or an isError result. */
        fun call(params: JsonObject): JsonObject {
            val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
            val a = args["a"]?.jsonPrimitive?.doubleOrNull
            val b = args["b"]?.jsonPrimitive?.doubleOrNull
            val ok = params["name"]?.jsonPrimitive?.content == "add" && a != null && b != null
            val text = if (ok) "sum=${(a!! + b!!).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }}" else "add needs numbers a and b"
            return buildJsonObject {
                putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
                put("isError", !ok)
            }
        }
    }
}
