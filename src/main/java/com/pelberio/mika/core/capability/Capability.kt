/*
 * A capability is one group of agent tools that a run may be granted: phone, web, sandbox, root,
 * calls or one external MCP server. It says whether it can work right now, which tools it offers,
 * which prompt sections explain them, and it may leave itself in the ToolContext under a typed
 * CapabilityKey when a task starts so its tools can reach their port.
 */
package com.pelberio.mika.core.capability

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext

/** One group of tools bound to the port that carries them out. */
interface Capability {
    /** Matches the id of the provider that opened it and the tools' capability string. */
    val id: String

    fun status(): CapabilityStatus

    fun tools(): List<AgentTool>

    /** Prompt text explaining how to use this capability's tools. */
    fun sections(env: PromptEnv): List<String> = emptyList()

    /** Called once per task before any tool runs. */
    fun onTaskStart(ctx: ToolContext) {}
}

/** Whether a capability can be offered to the model right now. */
sealed interface CapabilityStatus {
    data object Available : CapabilityStatus

    /** Its tools are left out of the run; [reason] says why. */
    data class Unavailable(val reason: String) : CapabilityStatus
}

/** A typed slot in the ToolContext where a capability leaves itself for its tools. */
data class CapabilityKey<T : Any>(val name: String)
