/*
 * Contract for an MCP tool set: a membership check, JSON tool definitions, and a suspending call
 * that returns a JSON object.
 */
package com.pelberio.mika.core.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** MCP 工具目录：判断工具是否可用、输出工具定义并执行调用。 */
interface McpToolCatalog {
    fun has(name: String): Boolean
    fun definitions(): JsonArray
    suspend fun call(name: String, arguments: JsonObject): JsonObject
}
