/*
 * Offers one connected external MCP server as a capability. Its id is "mcp_" plus the server id,
 * and each of the server's tools becomes an agent tool of that capability, named with the same
 * prefix so tools of different servers never collide. A call forwards the raw JSON arguments to the
 * server under the tool's own name; a failing call becomes a failure result, while cancellation
 * still cancels.
 */
package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import java.util.concurrent.CancellationException

/** The provider of the capability for [server]. */
class McpClientProvider(private val server: McpConnection) : CapabilityProvider {
    override val id = "mcp_${server.id}"

    override fun open(spec: RunSpec): Capability = McpServerCapability(id, server)
}

/** The tools of one MCP server, available as long as the server listed any. */
private class McpServerCapability(
    override val id: String,
    private val server: McpConnection,
) : Capability {
    private val tools = server.tools.map { McpRemoteTool(id, server, it) }

    override fun status(): CapabilityStatus =
        if (tools.isEmpty()) CapabilityStatus.Unavailable("the server lists no tools") else CapabilityStatus.Available

    override fun tools(): List<AgentTool> = tools
}

/** One tool of an external MCP server. Its effects lie outside the phone, so its risk is External. */
private class McpRemoteTool(
    override val capability: String,
    private val server: McpConnection,
    private val remote: ToolDef,
) : AgentTool {
    override val verb = Verb.RunCommand
    override val risk = Risk.External
    override val offScreen = true
    override val logged = true
    override val label = remote.name
    override val def = remote.copy(name = "${capability}_${remote.name}")

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = try {
        ToolExecution(server.call(remote.name, a.o))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        fail("mcp_call_failed", "The MCP server could not run ${remote.name}: ${e.message ?: e.javaClass.simpleName}")
    }
}
