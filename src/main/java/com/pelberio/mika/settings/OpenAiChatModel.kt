/*
 * A ChatModel for providers that speak the OpenAI chat-completions protocol (OpenAI, OpenRouter,
 * xAI, DeepSeek and compatible servers). Messages, images and tool calls are turned into the
 * request JSON, the call goes through HttpSupport so it is counted and traced, and the reply's
 * text, tool calls and token usage are read back. A 401 or 403 is reported as ModelError.Auth and
 * any other failure status as a bad response carrying the start of the body.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.model.InferenceRequest
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.model.Usage
import java.io.IOException
import java.util.Base64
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
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each instance holds one endpoint, key and model name, and complete keeps nothing between calls,
 * so the whole history is sent every time. The extra headers are set after Authorization, and
 * because header() replaces any earlier value, a "Authorization" entry in headers would override
 * the key.
 */
internal class OpenAiChatModel(
    private val http: OkHttpClient,
    private val baseUrl: String,
    private val apiKey: String,
    override val name: String,
    override val capabilities: Capabilities,
    private val headers: Map<String, String>,
) : ChatModel {

    /**
     * The body is built once as a string, so the text attached to the InferenceRequest tag is
     * exactly the text that is posted. Status checks run before parsing, so an error body is never
     * read as a reply.
     */
    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
        val body = buildJsonObject {
            put("model", name)
            put("messages", buildJsonArray {
                // An empty system prompt is left out instead of being sent as an empty system
                // message.
                if (system.isNotEmpty()) add(buildJsonObject { put("role", "system"); put("content", system) })
                // One history message can expand into several wire messages. For example, a Tool
                // message holding three results yields three "tool" entries, in order.
                for (m in messages) wire(m).forEach { add(it) }
            })
            // The tools key is left out entirely when no tools are given.
            if (tools.isNotEmpty()) put("tools", JsonArray(tools.map(::tool)))
        }.toString()
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .tag(InferenceRequest::class.java, InferenceRequest(name, body))
            .post(body.toRequestBody(JSON))
            .build()
        val raw = try {
            HttpSupport.execute(http, request)
        } catch (e: IOException) {
            // Only IOException is converted here; any other exception from execute passes through
            // unchanged.
            throw HttpSupport.networkError(http, request, e)
        }
        // Auth statuses are checked before the general range test, so 401 and 403 never become
        // BadResponse.
        if (raw.status == 401 || raw.status == 403) throw ModelError.Auth()
        // Only the first 300 characters of the body are kept, so a long HTML error page is cut to
        // its start.
        if (raw.status !in 200..299) throw ModelError.BadResponse("HTTP ${raw.status}: ${raw.body.take(300)}")
        return parse(raw.body)
    }

    /** One history message as chat-completions messages; tool results become one message each. */
    private fun wire(m: Message): List<JsonObject> = when (m.role) {
        // Parts other than ToolResult are dropped, and a Tool message with no results adds no wire
        // messages at all.
        Role.Tool -> m.parts.filterIsInstance<Part.ToolResult>().map { r ->
            buildJsonObject {
                put("role", "tool")
                put("tool_call_id", r.callId)
                // This protocol has no error field for tool results, so the flag is folded into
                // the text as an "ERROR: " prefix.
                put("content", if (r.isError) "ERROR: ${r.content}" else r.content)
            }
        }
        Role.Assistant -> listOf(buildJsonObject {
            put("role", "assistant")
            // Text parts are joined with no separator. content is sent as "" rather than left out
            // when the assistant only called tools.
            val text = m.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            put("content", text)
            val calls = m.parts.filterIsInstance<Part.ToolCall>()
            // Arguments are passed on as the raw JSON string the call carried, without being
            // parsed again.
            if (calls.isNotEmpty()) put("tool_calls", JsonArray(calls.map { c ->
                buildJsonObject {
                    put("id", c.id)
                    put("type", "function")
                    put("function", buildJsonObject { put("name", c.name); put("arguments", c.argsJson) })
                }
            }))
        })
        Role.User -> listOf(buildJsonObject {
            put("role", "user")
            // User content always uses the array form, even when there is a single text part.
            put("content", buildJsonArray {
                for (p in m.parts) when (p) {
                    is Part.Text -> add(buildJsonObject { put("type", "text"); put("text", p.text) })
                    is Part.Image -> add(buildJsonObject {
                        put("type", "image_url")
                        put("image_url", buildJsonObject {
                            // Images are inlined as base64 data URLs, so a PNG becomes
                            // "data:image/png;base64,…". No size limit is applied here.
                            put("url", "data:${p.mimeType};base64," + Base64.getEncoder().encodeToString(p.data))
                        })
                    })
                    // Results that arrive in a user slot are passed on as text.
                    is Part.ToolResult -> add(buildJsonObject { put("type", "text"); put("text", p.content) })
                    is Part.ToolCall -> Unit
                }
            })
        })
    }

    private fun tool(spec: ToolSpec): JsonObject = buildJsonObject {
        put("type", "function")
        put("function", buildJsonObject {
            put("name", spec.name)
            put("description", spec.description)
            // The schema string is parsed so that it is embedded as a JSON object. A malformed
            // schema throws here, while the body is being built and before any request is sent.
            put("parameters", Json.parseToJsonElement(spec.parametersJsonSchema))
        })
    }

    private fun parse(text: String): ModelReply {
        // A body that is not a JSON object becomes BadResponse("not JSON") instead of a
        // serialization exception.
        val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw ModelError.BadResponse("not JSON")
        // Only the first choice is read. A missing choices list, an empty one and a malformed one
        // all end up as "no choices".
        val message = runCatching { root["choices"]!!.jsonArray[0].jsonObject["message"]!!.jsonObject }.getOrNull()
            ?: throw ModelError.BadResponse("no choices")
        // Text comes first, then the tool calls in reply order. Null or empty content adds no text
        // part, so a reply with only tool calls holds only ToolCall parts.
        val parts = buildList {
            (message["content"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { add(Part.Text(it)) }
            (message["tool_calls"] as? JsonArray)?.forEach { call ->
                val o = call.jsonObject
                // A call without a function object is skipped. A missing id, name or arguments
                // becomes an empty string instead of failing.
                val fn = o["function"]?.jsonObject ?: return@forEach
                add(Part.ToolCall(
                    id = o["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    name = fn["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    argsJson = fn["arguments"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                ))
            }
        }
        // Usage is reported only when both counts are present as numbers; otherwise the reply
        // carries null usage.
        val usage = (root["usage"] as? JsonObject)?.let { u ->
            val input = (u["prompt_tokens"] as? JsonPrimitive)?.longOrNull
            val output = (u["completion_tokens"] as? JsonPrimitive)?.longOrNull
            if (input != null && output != null) Usage(input, output) else null
        }
        return ModelReply(parts, usage)
    }

    private companion object {
        /**
         * This is the media type of every request body posted by complete.
         */
        val JSON = "application/json".toMediaType()
    }
}
