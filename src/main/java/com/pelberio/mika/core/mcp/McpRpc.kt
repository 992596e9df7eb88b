/*
 * Serves one MCP tool catalog over the streamable-HTTP transport, statelessly: each POST carries a
 * JSON-RPC request, notification or batch, and gets a JSON reply (202 with no body when only
 * notifications came). It answers initialize, ping, tools/list and tools/call; a ToolError from the
 * catalog becomes a tool result with isError set. Every request reports its caller through
 * onClient, labelled with the client name an initialize request gives.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.remote.HttpRequest
import com.pelberio.mika.core.remote.HttpResponse
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** MCP JSON-RPC 处理。 */
class McpRpc(
    private val tools: McpToolCatalog,
    private val serverVersion: String,
    private val instructions: String = "Hand Mika a task with mika_run_task, then follow it with " +
        "mika_wait_task until it finishes. Payments and confirmations stay on the phone.",
    private val clientPrefix: String? = null,
    private val onClient: (remote: InetAddress, client: String?) -> Unit,
) {
    /**
     * Non-POST requests get 405 with an Allow header. Otherwise the body is parsed as one message
     * or a batch, and each message is answered in order by reply. When no message produces a
     * reply, for example when all are notifications or the batch is empty, the POST gets an empty
     * 202.
     */
    fun handle(req: HttpRequest): HttpResponse {
        if (req.method != "POST") {
            return HttpResponse(405, "", "text/plain", mapOf("Allow" to "POST"))
        }
        val parsed = try {
            Json.parseToJsonElement(req.body)
        } catch (e: Exception) {
            // If the body does not parse, no client name can be read, so the caller is reported
            // without one, and the error reply carries a null id.
            onClient(req.remote, null)
            return HttpResponse.json(400, failure(JsonNull, PARSE_ERROR, "Parse error"))
        }
        // A single message is wrapped in a list so that batches and single messages take the same
        // path.
        val messages = (parsed as? JsonArray)?.toList() ?: listOf(parsed)
        // The caller is reported once per POST, before any tool runs. Only an initialize message
        // supplies a name, so a POST without one reports null, even when clientPrefix is set.
        onClient(req.remote, messages.firstNotNullOfOrNull(::clientName))
        val replies = messages.mapNotNull(::reply)
        return when {
            replies.isEmpty() -> HttpResponse(202, "", "text/plain")
            // A batch always gets an array back, even with one reply. A non-array body yields at
            // most one reply, so single() below always has exactly one element.
            parsed is JsonArray -> HttpResponse.json(200, JsonArray(replies))
            else -> HttpResponse.json(200, replies.single())
        }
    }

    /** The label of the client an initialize request names, with [clientPrefix] in front. */
    private fun clientName(message: JsonElement): String? {
        val o = message as? JsonObject ?: return null
        if ((o["method"] as? JsonPrimitive)?.contentOrNull != "initialize") return null
        // A missing or wrongly typed field at any step throws inside runCatching and counts as no
        // name. The name is cut to 64 characters. Example: prefix "USB" with name "cli" gives "USB
        // (cli)"; with no name it gives "USB".
        val name = runCatching {
            o["params"]!!.jsonObject["clientInfo"]!!.jsonObject["name"]!!.jsonPrimitive.contentOrNull
        }.getOrNull()?.take(64)
        return when {
            name == null -> clientPrefix
            clientPrefix == null -> name
            else -> "$clientPrefix ($name)"
        }
    }

    /** The reply to one message, or null for a notification. */
    private fun reply(message: JsonElement): JsonObject? {
        // A batch element that is not an object still gets an error reply, with a null id.
        val o = message as? JsonObject ?: return failure(JsonNull, INVALID_REQUEST, "Invalid request")
        val id = o["id"]
        val method = (o["method"] as? JsonPrimitive)?.contentOrNull
        // A message without an id is a notification (or a response) and gets no reply.
        if (id == null) return null
        if (method == null) return failure(id, INVALID_REQUEST, "Invalid request")
        // Missing or non-object params count as empty, so a tools/call without params fails with
        // "Missing tool name".
        val params = o["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when (method) {
            "initialize" -> success(id, buildJsonObject {
                val asked = (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull
                // The client's requested version is echoed when it is supported. Otherwise,
                // including when none is sent, the first entry of PROTOCOLS is offered.
                put("protocolVersion", if (asked in PROTOCOLS) asked else PROTOCOLS.first())
                putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                putJsonObject("serverInfo") { put("name", "Mika"); put("version", serverVersion) }
                put("instructions", instructions)
            })
            "ping" -> success(id, JsonObject(emptyMap()))
            "tools/list" -> success(id, buildJsonObject { put("tools", tools.definitions()) })
            "tools/call" -> call(id, params)
            else -> failure(id, METHOD_NOT_FOUND, "Method not found: $method")
        }
    }

    /**
     * A bad name, bad arguments or an unknown tool each become a JSON-RPC error. Only failures
     * inside the tool become a result with isError set.
     */
    private fun call(id: JsonElement, params: JsonObject): JsonObject {
        val name = (params["name"] as? JsonPrimitive)?.contentOrNull
            ?: return failure(id, INVALID_PARAMS, "Missing tool name")
        val arguments = when (val a = params["arguments"]) {
            null, JsonNull -> JsonObject(emptyMap())
            is JsonObject -> a
            else -> return failure(id, INVALID_PARAMS, "arguments must be an object")
        }
        if (!tools.has(name)) return failure(id, INVALID_PARAMS, "Unknown tool: $name")
        val result = try {
            // runBlocking holds the request thread until the tool finishes, because handle is not
            // a suspend function.
            val content = runBlocking { tools.call(name, arguments) }
            buildJsonObject {
                // The same object goes out twice: as JSON text for clients that read only content,
                // and as structuredContent.
                putJsonArray("content") { addJsonObject { put("type", "text"); put("text", content.toString()) } }
                put("structuredContent", content)
                put("isError", false)
            }
        } catch (e: McpTaskTools.ToolError) {
            buildJsonObject {
                putJsonArray("content") { addJsonObject { put("type", "text"); put("text", e.message ?: "Tool error") } }
                put("isError", true)
            }
        }
        return success(id, result)
    }

    private fun success(id: JsonElement, result: JsonObject) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); put("result", result)
    }

    private fun failure(id: JsonElement, code: Int, message: String) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id)
        putJsonObject("error") { put("code", code); put("message", message) }
    }

    companion object {
        /**
         * PROTOCOLS.first() is the fallback when initialize asks for an unsupported version.
         */
        private val PROTOCOLS = listOf("2025-06-18", "2025-03-26", "2024-11-05")
        private const val PARSE_ERROR = -32700
        private const val INVALID_REQUEST = -32600
        private const val METHOD_NOT_FOUND = -32601
        private const val INVALID_PARAMS = -32602
    }
}
