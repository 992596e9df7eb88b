/*
 * A connected external MCP server as the agent sees it: a stable id, the tools the server listed
 * (already turned into tool definitions) and a call that forwards one tool call with its JSON
 * arguments and returns the server's JSON result.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.tool.ToolDef
import kotlinx.serialization.json.JsonObject

/** One external MCP server the run may use. */
interface McpConnection {
    /** Stable server id; it names the capability and prefixes the server's tools. */
    val id: String

    /** The server's tools, with their own (unprefixed) names. */
    val tools: List<ToolDef>

    /** Calls the server's tool [name] with [arguments]. */
    suspend fun call(name: String, arguments: JsonObject): JsonObject
}
