/*
 * The sandbox tool group: run_command, which waits for the sandbox when it is still being
 * prepared, runs one sh command in the current workspace and reports its exit code and output.
 * Sandbox errors become failure results with their own code.
 */
package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.workspace.SandboxError
import kotlinx.serialization.json.put

/** Every tool of the sandbox capability. */
object SandboxGroup {
    val tools: List<AgentTool> = listOf(RunCommand)
}

/** **run_command**: one shell command in the conversation's workspace. */
object RunCommand : AgentTool {
    private const val READY_WAIT_MS = 120_000L

    override val verb = Verb.RunCommand
    override val risk = Risk.Write
    override val capability = "sandbox"
    override val offScreen = true
    override val logged = true
    override val label = "运行命令"

    override val def = ToolDef(
        name = "run_command",
        description = Prompts.tool("run_command"),
        parameters = mapOf(
            "command" to str("Shell command (sh syntax)."),
            "cwd" to str("Directory under /workspace to run in (default /workspace)."),
            "timeoutSec" to int_("Seconds before the command is stopped, 1-3600 (default 120).", 1, 3600),
        ),
        required = listOf("command"),
    )

    /** Offered only after SandboxCapability.onTaskStart has put a wired port into the context. */
    override fun available(ctx: ToolContext) = ctx.get(SandboxCapability.KEY) != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val command = a.str("command", max = 20_000)!!
        val cwd = a.str("cwd", max = 4096)
        val timeoutSec = a.int_("timeoutSec", 1, 3600) ?: 120
        val cap = ctx.get(SandboxCapability.KEY)!!
        val port = cap.port!!
        if (port.status() !is SandboxStatus.Ready) {
            cap.onPreparing()
            val s = port.awaitReady(READY_WAIT_MS)
            if (s !is SandboxStatus.Ready) {
                return fail("sandbox_unavailable", "The Linux environment is not ready yet; try again later.")
            }
        }
        cap.onCommand(command)
        val r = try {
            port.run(cap.workspace(), listOf("/bin/sh", "-c", command), cwd, timeoutSec * 1000L, cap.onProgress)
        } catch (e: SandboxError) {
            return fail(e.code, e.message ?: e.code, e.recoverable)
        }
        return ok {
            put("exitCode", r.exitCode)
            if (r.timedOut) put("timedOut", true)
            if (r.cancelled) put("cancelled", true)
            put("output", r.text)
            if (r.droppedBytes > 0) put("droppedBytes", r.droppedBytes)
            put("network", r.network)
            put("durationMs", r.durationMs)
        }
    }
}
