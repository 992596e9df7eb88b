/*
 * Who issued a call the ActionExecutor runs, with the caller's step number: a tool call from an
 * MCP client session, or from a remote agent's MCP session.
 */
package com.pelberio.mika.core.action

sealed interface Origin {
    val step: Int

    data class McpTool(override val step: Int) : Origin

    data class RemoteAgentMcp(override val step: Int) : Origin
}
