/*
 * One class, configured by an action string, provides each phone-call tool. The action "state"
 * reads call state, "dial", "answer" and "hangup" act on calls, and any other string becomes
 * takeover. The action sets the tool name, parameter schema, required fields, risk, logging and
 * label. approvalRisk parses the same arguments that execute later reads, and turns them into a
 * confirmation request before the call acts. execute sends the call to the PhoneCallPort of the
 * PhoneCallsCapability stored in the ToolContext.
 */
package com.pelberio.mika.core.calls

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.Risk as ApprovalRisk
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str

import kotlinx.serialization.json.JsonObject

internal class CallAgentTool(
    private val action: String,
    override val verb: Verb,
) : AgentTool {

    /**
     * Only "state" is a read and unlogged; every other action, including the takeover fallback, is
     * a logged write.
     */
    override val risk = if (action == "state") Risk.Read else Risk.Write
    override val capability = "calls"
    override val offScreen = true
    override val logged = action != "state"

    override val def = ToolDef(
        name = "phone_call_$action",
        description = Prompts.tool("phone_call_$action"),
        parameters = when (action) {
            "dial" -> mapOf(
                "number" to str("Explicitly requested telephone number. No emergency, USSD or MMI codes."),
                "simId" to str("SIM id returned by phone_call_state; choose explicitly when there is no unambiguous default."),
                "task" to phoneCallTaskSchema,
            )
            "answer", "hangup" -> mapOf(
                "call_id" to str("Exact call_id returned by phone_call_state for this call."),
            )
            else -> emptyMap()
        },
        required = when (action) {
            "dial" -> listOf("number")
            "answer", "hangup" -> listOf("call_id")
            else -> emptyList()
        },
    )

    /**
     * The tool is offered only after PhoneCallsCapability.onTaskStart has put the capability into
     * the context; execute depends on this.
     */
    override fun available(ctx: ToolContext) = ctx.get(PhoneCallsCapability.KEY) != null

    override val label = when (action) {
        "state" -> "通话状态"
        "dial" -> "拨打电话"
        "answer" -> "AI 接听"
        "hangup" -> "挂断电话"
        else -> "人工接管"
    }

    /**
     * dial, answer and hangup with valid arguments become Irreversible with a request attached;
     * state, takeover and rejected arguments all fall back to Read risk.
     */
    override fun approvalRisk(args: JsonObject): ApprovalRisk {
        // Arguments that fail to parse produce no confirmation request.
        val request = try {
            val a = Args(def, args)
            when (action) {
                "dial" -> {
                    val (number, simId, task) = dialArgs(a)
                    // The detail has the label and number, then the task goal, any non-empty
                    // constraints and context, and each required question numbered from 1, so two
                    // questions appear as items 1 and 2.
                    val detail = buildString {
                        append(label).append(' ').append(number)
                        if (task != null) {
                            append("\n本次目标：").append(task.goal)
                            if (task.constraints.isNotEmpty()) append("\n本次边界：").append(task.constraints)
                            task.questions.forEachIndexed { i, item ->
                                append("\n必问 ").append(i + 1).append("：").append(item)
                            }
                            if (task.context.isNotEmpty()) append("\n本次背景：").append(task.context)
                        }
                    }
                    // A missing simId shows fixed placeholder text in the subject instead of null.
                    ConfirmationRequest(
                        IrrevAction.other,
                        "SIM ${simId ?: "（仅一张可用时自动选择）"}",
                        detail,
                        null,
                        capability,
                    )
                }
                "answer", "hangup" -> {
                    val id = callId(a)
                    ConfirmationRequest(IrrevAction.other, "通话 $id", label, null, capability)
                }
                else -> null
            }
        } catch (e: ArgError) {
            null
        }
        return request?.let { ApprovalRisk(ActionRisk.Irreversible, request = it) } ?: ApprovalRisk(ActionRisk.Read)
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The !! throws if the capability is absent, so this needs the available() check to have
        // passed.
        val port = ctx.get(PhoneCallsCapability.KEY)!!.port
        val body = when (action) {
            "dial" -> {
                val (number, simId, task) = dialArgs(a)
                port.dial(number, simId, task)
            }
            "answer" -> port.answer(callId(a))
            "hangup" -> port.hangup(callId(a))
            "state" -> port.state()
            else -> port.takeover()
        }
        return ToolExecution(body)
    }

    /**
     * dial parses its arguments here for both approvalRisk and execute, so the confirmed number,
     * SIM and task match what is dialed; task comes from the raw JSON and may be null.
     */
    private fun dialArgs(a: Args): Triple<String, String?, PhoneCallTask?> =
        Triple(
            a.str("number", 3, 32)!!,
            a.str("simId", max = 200),
            parsePhoneCallTask(a.o["task"]),
        )

    /**
     * call_id is required by def for answer and hangup, which is what the !! relies on.
     */
    private fun callId(a: Args) = a.str("call_id", max = 64)!!
}
