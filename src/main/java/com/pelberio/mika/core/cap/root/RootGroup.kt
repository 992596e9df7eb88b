/*
 * The root tool group: root_command, which runs one shell command through the RootPort of the
 * RootCapability stored in the ToolContext and reports how the run ended. Its approval level
 * follows RootCommandClass: read-only commands are approved like reads, all others like writes.
 */
package com.pelberio.mika.core.cap.root

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.Risk as ApprovalRisk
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/** Every tool of the root capability. */
object RootGroup {
    val tools: List<AgentTool> = listOf(RootCommand)
}

/** **root_command**: one shell command as root, with a timeout. */
object RootCommand : AgentTool {
    override val verb = Verb.RootCommand
    override val risk = Risk.Write
    override val capability = "root"
    override val offScreen = true
    override val logged = true
    override val label = "Root 命令"

    override val def = ToolDef(
        name = "root_command",
        description = Prompts.tool("root_command"),
        parameters = mapOf(
            "command" to str("Shell command to run as root (sh syntax)."),
            "timeoutSec" to int_("Seconds before the command is stopped, 1-300 (default 30).", 1, 300),
        ),
        required = listOf("command"),
    )

    /** Offered only after RootCapability.onTaskStart has put the port into the context. */
    override fun available(ctx: ToolContext) = ctx.get(RootCapability.KEY) != null

    /** A command RootCommandClass reads as read-only needs no more approval than a read. */
    override fun approvalRisk(args: JsonObject): ApprovalRisk {
        val command = (args["command"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val readOnly = command != null && RootCommandClass.classify(command) == RootCommandClass.Kind.ReadOnly
        return ApprovalRisk(if (readOnly) ActionRisk.Read else ActionRisk.Write)
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val command = a.str("command", max = 4000)!!
        val timeoutSec = a.int_("timeoutSec", 1, 300) ?: 30
        val port = ctx.get(RootCapability.KEY)!!.port
        return when (val run = port.run(command, timeoutSec * 1000L)) {
            RootRun.Denied -> fail("root_denied", "Root access was refused (root control is off or su denied it).", false)
            RootRun.Unavailable -> fail("root_unavailable", "This phone has no usable su.", false)
            RootRun.NoAnswer -> fail("root_no_answer", "su did not answer; the root manager may be waiting for the user to grant access.")
            is RootRun.Done -> ok {
                put("exitCode", run.exitCode)
                put("timedOut", run.timedOut)
                put("stdout", run.stdout)
                put("stderr", run.stderr)
                if (run.truncatedBytes > 0) put("truncatedBytes", run.truncatedBytes)
                put("durationMs", run.durationMs)
            }
        }
    }
}
