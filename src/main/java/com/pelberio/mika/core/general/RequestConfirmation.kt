/*
 * request_confirmation: asks the user to approve one step that cannot be undone (placing an order,
 * sending, deleting) before the agent takes it. The arguments become an irreversible approval risk
 * with a ConfirmationRequest, so the agent loop holds the call in TaskState.WaitingConfirmation
 * until the user chooses; a declined step never reaches execute, which reports the approval.
 * Arguments that do not parse ask for nothing and fail in execute.
 */
package com.pelberio.mika.core.general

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
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

object RequestConfirmation : AgentTool {
    override val verb = Verb.RequestConfirmation
    override val label = "请求确认"
    override val risk = Risk.Read
    override val offScreen = true

    override val def = ToolDef(
        name = "request_confirmation",
        description = Prompts.tool("request_confirmation"),
        parameters = mapOf(
            "action" to str("Kind of step: order spends money on a purchase, other is any other step that cannot be undone.", listOf("order", "other")),
            "app" to str("Where it happens: the app's package or the place, such as a contact or site."),
            "detail" to str("Exactly what will be done, as the user should read it."),
            "amount" to str("The amount of money involved, with currency, when there is one."),
        ),
        required = listOf("action", "app", "detail"),
    )

    override fun approvalRisk(args: JsonObject): ApprovalRisk =
        try {
            ApprovalRisk(ActionRisk.Irreversible, request = request(Args(def, args)))
        } catch (e: ArgError) {
            ApprovalRisk(ActionRisk.Read)
        }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val request = request(a)
        return ToolExecution(okObj {
            put("approved", true)
            put("detail", request.detail)
        })
    }

    /** The request the user is shown, read from the call's arguments. */
    private fun request(a: Args): ConfirmationRequest {
        val action = when (a.str("action")) {
            "order" -> IrrevAction.order
            "other" -> IrrevAction.other
            else -> throw ArgError("action", "must be order or other; payments go to hand_to_user")
        }
        return ConfirmationRequest(action, a.str("app", max = 200)!!, a.str("detail", max = 1000)!!, a.str("amount", max = 100))
    }
}
