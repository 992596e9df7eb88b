/*
 * One external MCP server the user added: how it is reached (streamable HTTP at a URL, or a stdio
 * command run in the sandbox), whether it is enabled, and its trust options. The bearer token is
 * held here in plain text only in memory; McpServerStore keeps it encrypted.
 */
package com.pelberio.mika.settings

data class McpServerConfig(
    val id: String = "",
    val name: String = "",
    /** "http" or "stdio". */
    val transport: String = "http",
    val url: String = "",
    val command: String = "",
    val enabled: Boolean = true,
    /** Allows a URL on this device or the local network. */
    val allowLocal: Boolean = false,
    /** Believes the server's read-only/destructive tool annotations. */
    val trustAnnotations: Boolean = false,
    val oauth: Boolean = false,
    /** Tool names the agent may call; empty allows all. */
    val allowlist: List<String> = emptyList(),
    val token: String = "",
)
