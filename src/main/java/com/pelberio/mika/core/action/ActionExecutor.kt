/*
 * Runs one tool call from an outside caller through every check before it touches the phone. In
 * order: a run closed by an earlier guard stop refuses everything; an unknown tool or arguments
 * that are not a JSON object get an error reply; while the screen is with the user only
 * off-screen tools run; the operation guards may warn (refuse this call) or stop (refuse and
 * fuse); an irreversible step needs the user's approval, which an unattended run cannot collect.
 * Then the tool runs, the guards see its result, logged tools leave an activity line, and the
 * follow-up tools the result asks for run when the caller allowed them.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ActionExecutor(
    private val tools: ToolDispatcher,
    private val guards: OperationGuards,
    /** Recognises an irreversible step from the tool and its arguments; null recognises none. */
    private val registry: ((AgentTool, JsonObject) -> Irreversible?)?,
    /** Why the screen is with the user right now, or null when the agent may use it. */
    private val handoff: () -> String?,
    private val recorder: ActionRecorder,
    /** Tells whether a tool name works without the screen. */
    private val offScreenGuard: (String) -> Boolean,
    private val approvals: ApprovalSettings,
    private val provenance: RunProvenance,
    /** A guard stop closes the run: every later call is refused. */
    private val closeRun: Boolean,
) {
    /** The guard verdict that stopped the run, if one did. */
    @Volatile
    var fusedStop: GuardVerdict? = null
        private set

    suspend fun run(call: Part.ToolCall, origin: Origin, followUp: FollowUp): ActionOutcome {
        val style = when (origin) {
            is Origin.McpTool, is Origin.RemoteAgentMcp -> RefusalStyle.Code
        }
        fusedStop?.takeIf { closeRun }?.let { return refuse("guard_stopped", style, listOf(it)) }
        val tool = tools.tool(call.name) ?: return ActionOutcome.Executed(tools.unknown(call.name))
        val args = runCatching { Json.parseToJsonElement(call.argsJson.ifBlank { "{}" }) as? JsonObject }
            .getOrNull()
            ?: return ActionOutcome.Executed(fail("invalid_arguments", "arguments must be a JSON object"))
        val name = tool.def.name
        if (handoff() != null && !offScreenGuard(name)) return refuse("screen_with_user", style)
        guards.before(name, args)?.let { v ->
            if (v.stop) fusedStop = v
            return refuse(if (v.stop) "guard_stopped" else "guard_warning", style, listOf(v))
        }
        val risk = tool.approvalRisk(args)
        val hit = registry?.invoke(tool, args)
        if (approvals.irreversibleNeedsApproval && (hit != null || risk.level == ActionRisk.Irreversible)) {
            val what = hit ?: Irreversible(risk.request?.action ?: IrrevAction.other, risk.request?.detail ?: name)
            val code = if (provenance.attendance == Attendance.Unattended) "approval_unavailable" else "confirmation_required"
            return refuse(code, style, hit = what)
        }
        val exec = tools.execute(tool, args, origin.step)
        val verdict = guards.after(name, args, exec)
        if (verdict?.stop == true) fusedStop = verdict
        if (tool.logged) {
            recorder.activity(
                origin.step, tool.label, tool.logTarget(args, exec, tools.ctx),
                failed = exec.content["ok"] == JsonPrimitive(false),
            )
        }
        return ActionOutcome.Executed(withFollowUps(exec, origin.step, followUp), verdict)
    }

    /** Runs the follow-up tools [exec] asks for that [followUp] allows, adding their replies. */
    private suspend fun withFollowUps(exec: ToolExecution, step: Int, followUp: FollowUp): ToolExecution {
        val wanted = exec.followUpTools.filter { it in followUp.verbs }
        if (wanted.isEmpty()) return exec
        val replies = wanted.mapNotNull { verb ->
            val next = tools.tools.firstOrNull { it.verb == verb && it.available(tools.ctx) } ?: return@mapNotNull null
            buildJsonObject {
                put("tool", next.def.name)
                put("result", tools.execute(next, JsonObject(emptyMap()), step).content)
            }
        }
        return exec.with(content = JsonObject(exec.content + ("follow_up" to JsonArray(replies))))
    }

    private fun refuse(
        code: String,
        style: RefusalStyle,
        before: List<GuardVerdict> = emptyList(),
        hit: Irreversible? = null,
    ): ActionOutcome.Refused = ActionOutcome.Refused(code, Refusals.content(code, style, before, hit, null))
}
