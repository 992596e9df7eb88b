/*
 * Stand-in for an LLM provider: a loopback server speaking the OpenAI chat-completions protocol
 * (POST .../chat/completions, non-streaming), started by the tests and the start command. It
 * answers by a plain rule from the request: when the last message is a tool result it replies with
 * text that quotes it; when the last user text names one of the offered tools it calls that tool,
 * with the first {...} in the text as arguments (a text "tool_a {...} then tool_b {...}" calls them one
 * per step, each result answered by the next call); otherwise it replies "Answer: <user text>".
 */
package stubs.llm

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ChatCompletionsStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val calls = AtomicInteger()

    /** Requests answered so far. */
    val requests: Int get() = calls.get()

    /** Base URL to put in a provider's settings, e.g. http://127.0.0.1:PORT/v1. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val reply = if (ex.requestURI.path.endsWith("/chat/completions")) {
                calls.incrementAndGet(); answer(Json.parseToJsonElement(body).jsonObject).toString()
            } else buildJsonObject { put("data", buildJsonArray { add(buildJsonObject { put("id", "stub-model") }) }) }.toString()
            val bytes = reply.encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(request: JsonObject): JsonObject {
        val messages = request["messages"]!!.jsonArray.map { it.jsonObject }
        val last = messages.last()
        val tools = (request["tools"] as? JsonArray).orEmpty()
            .mapNotNull { it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull }
        val role = last["role"]?.jsonPrimitive?.contentOrNull
        val text = text(last)
        // A user text may chain calls, "tool_a {...} then tool_b {...}": each result is answered by the next call.
        val lastUser = messages.indexOfLast { it["role"]?.jsonPrimitive?.contentOrNull == "user" }
        val chain = if (lastUser < 0) emptyList() else text(messages[lastUser]).split(Regex("\\s+then\\s+(?=\\w+\\s*\\{)"))
        val results = messages.drop(lastUser + 1).count { it["role"]?.jsonPrimitive?.contentOrNull == "tool" }
        val call = if (role == "user") chain.first() else if (role == "tool") chain.getOrNull(results) else null
        val tool = call?.let { c -> tools.sortedByDescending { it.length }.firstOrNull { Regex("\\b$it\\b").containsMatchIn(c) } }
        val message = buildJsonObject {
            put("role", "assistant")
            if (tool == null) {
                put("content", if (role == "tool") "Done: ${text.take(300)}" else "Answer: $text")
            } else {
                put("content", JsonPrimitive(null as String?))
                put("tool_calls", buildJsonArray {
                    add(buildJsonObject {
                        put("id", "call_${calls.get()}")
                        put("type", "function")
                        put("function", buildJsonObject {
                            put("name", tool)
                            put("arguments", Regex("\\{.*}", RegexOption.DOT_MATCHES_ALL).find(call!!)?.value ?: "{}")
                        })
                    })
                })
            }
        }
        return buildJsonObject {
            put("id", "stub-${calls.get()}")
            put("object", "chat.completion")
            put("choices", buildJsonArray {
                add(buildJsonObject { put("index", 0); put("message", message); put("finish_reason", if (tool == null) "stop" else "tool_calls") })
            })
            put("usage", buildJsonObject { put("prompt_tokens", messages.toString().length / 4); put("completion_tokens", 8) })
        }
    }

    private fun text(message: JsonObject): String = when (val c = message["content"]) {
        is JsonPrimitive -> c.contentOrNull.orEmpty()
        is JsonArray -> c.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }.joinToString("\n")
        else -> ""
    }

    override fun close() = server.stop(0)
}
