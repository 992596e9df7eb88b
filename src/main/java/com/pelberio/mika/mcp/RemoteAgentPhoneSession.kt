/*
 * Opens the phone side of a remote-agent MCP session for one owner: the shared phone's agent side
 * (shell, accessibility, screen and agent display), a tool session on a fresh remote-agent run
 * whose tools drive that screen, and the handover that gives the phone to the user when the
 * remote agent asks. Remote-agent sessions never start Mika tasks of their own.
 */
package com.pelberio.mika.mcp

import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.assembly.toolDispatcher
import com.pelberio.mika.core.mcp.McpServer
import com.pelberio.mika.core.mcp.McpTaskHost
import com.pelberio.mika.core.mcp.McpTaskTools
import com.pelberio.mika.core.mcp.McpToolSession

class RemoteAgentPhoneSession(
    val session: McpToolSession,
    val handover: RemoteAgentHandover,
) {
    companion object {
        suspend fun open(app: MikaApp, owner: String): RemoteAgentPhoneSession {
            val side = app.phone.openAgentSide(app.appAccess)
            val handover = RemoteAgentHandover(app, side.shell, side.screen, side.a11y) { side.agentDisplayId }
            val server = McpServer(
                assemble = { spec -> toolDispatcher(screen = side.screen, runSpec = spec, phoneCalls = app.callPort) },
                tasks = McpTaskHost { throw McpTaskTools.ToolError("Remote agent sessions do not start Mika tasks") },
                store = app.runStore,
            )
            return try {
                RemoteAgentPhoneSession(server.openRemoteAgentToolSession("remote-agent-$owner"), handover)
            } catch (e: Exception) {
                handover.dispose()
                throw e
            }
        }
    }
}
