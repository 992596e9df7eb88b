/*
 * Creates runs for MCP callers. Each session or submitted task gets a RunSpec with a random UUID
 * run id and MCP provenance. Each session wraps a dispatcher that assemble produces for that spec,
 * while the store, approval setting and clock are shared by every session this server opens.
 * submitTask builds a spec but never calls assemble.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.action.FollowUp
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.MemoryRunStore
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.tool.ToolDispatcher

import java.util.UUID

/**
 * MCP server core: opens tool sessions over an assembled per-session
 * [ToolDispatcher] and hands submitted goals to [McpTaskHost].
 *
 * Every run it creates carries [RunOrigin.Mcp] provenance. [assemble] is called
 * once per session, so each [openToolSession]/[openRemoteAgentToolSession] gets
 * its own dispatcher over its own [RunSpec].
 */
class McpServer(
    private val assemble: (RunSpec) -> ToolDispatcher,
    private val tasks: McpTaskHost,
    private val store: RunStore = MemoryRunStore(),
    private val approvals: ApprovalSettings = ApprovalSettings.ASK,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * An interactive MCP session on a fresh run. [threadId] groups its runs;
     * [followUp] is passed through to the session.
     */
    fun openToolSession(
        threadId: String,
        attendance: Attendance = Attendance.Unattended,
        followUp: FollowUp = FollowUp.NONE,
    ): McpToolSession {
        // A new UUID on every call means two sessions on the same threadId still get distinct
        // runs.
        val spec = RunSpec(
            RunId(UUID.randomUUID().toString()),
            "MCP tool session",
            threadId,
            provenance = RunProvenance(RunOrigin.Mcp, attendance),
        )
        // Relies on McpToolSession's default guards and origin, unlike the remote-agent variant
        // below.
        return McpToolSession(spec, assemble(spec), store, approvals, clock, followUp)
    }

    /** A remote-agent session with remote-agent operation guards and a [Origin.RemoteAgentMcp] origin. */
    fun openRemoteAgentToolSession(
        threadId: String,
        attendance: Attendance = Attendance.Reachable,
        followUp: FollowUp = FollowUp.NONE,
    ): McpToolSession {
        // Same spec shape as openToolSession, but labelled remote-agent and defaulting to
        // Reachable rather than Unattended attendance.
        val spec = RunSpec(RunId(UUID.randomUUID().toString()), "remote-agent", threadId, provenance = RunProvenance(RunOrigin.Mcp, attendance))
        // Origin::RemoteAgentMcp is passed as a constructor reference rather than a built value,
        // together with the remote-agent operation guards.
        return McpToolSession(spec, assemble(spec), store, approvals, clock, followUp, OperationGuards.remoteAgent(), Origin::RemoteAgentMcp)
    }

    /** Hands a goal to [McpTaskHost] as a new MCP-originated run and returns its link. */
    fun submitTask(goal: String, threadId: String, attendance: Attendance = Attendance.Unattended): McpTaskLink =
        tasks.submit(RunSpec(RunId(UUID.randomUUID().toString()), goal, threadId, provenance = RunProvenance(RunOrigin.Mcp, attendance)))
}
