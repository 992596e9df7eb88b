/*
 * Wraps an McpToolSession as a catalog limited to the names that pass the allowed predicate, fixed
 * once at construction. Definitions add MCP annotation hints taken from fixed name sets, and call
 * forwards permitted names to the session with the arguments serialized back to a JSON string.
 * Closing ends the session, then runs onClose.
 */
package com.pelberio.mika.core.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class McpSessionCatalog(
    private val session: McpToolSession,
    private val allowed: (String) -> Boolean = { it.startsWith("phone_") || it in GENERAL },
    private val onClose: () -> Unit = {},
) : McpToolCatalog {
    private val names = session.tools().map { it.name }.filter(allowed).toSet()

    override fun has(name: String) = name in names
    override fun definitions(): JsonArray = buildJsonArray {
        // Session tools are re-read on every listing, but a tool absent at construction stays
        // hidden because names is never recomputed.
        session.tools().filter { it.name in names }.forEach { tool ->
            add(buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                // A schema string that is not valid JSON makes parseToJsonElement throw, which
                // fails the whole listing.
                put("inputSchema", Json.parseToJsonElement(tool.parametersJsonSchema))
                putJsonObject("annotations") {
                    val readOnly = tool.name in READ_ONLY
                    put("readOnlyHint", readOnly)
                    // destructiveHint appears only on tools that are not read-only; for example,
                    // wait gets readOnlyHint true and no destructiveHint.
                    if (!readOnly) put("destructiveHint", true)
                    put("openWorldHint", tool.name.startsWith("phone_launch"))
                }
            })
        }
    }

    override suspend fun call(name: String, arguments: JsonObject): JsonObject {
        // A filtered-out name throws here, unlike the session, which answers an unoffered name
        // with an error object.
        if (name !in names) throw McpTaskTools.ToolError("Unknown tool: $name")
        return session.call(name, arguments.toString())
    }

    // onClose runs on every call here, even though the session ignores repeated closes.
    suspend fun close() {
        session.close()
        onClose()
    }

    companion object {
        private val GENERAL = setOf(
            "hand_to_user", "notify_user", "handle_obstacle",
            "request_confirmation", "end_not_done", "wait", "ask_user",
        )
        private val READ_ONLY = setOf(
            "phone_observe", "phone_list_elements", "phone_list_apps", "phone_query",
            "phone_extract", "phone_screenshot", "phone_diagnose", "phone_event",
            "wait", "phone_wait",
        )
    }
}
