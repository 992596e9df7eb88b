/*
 * The result of the last connection check of one MCP server: whether it answered, the tools it
 * listed, and the failure message when it did not.
 */
package com.pelberio.mika.settings

data class McpHealth(
    val ok: Boolean,
    val tools: List<String> = emptyList(),
    val message: String? = null,
)
