/*
 * The base of the screen verbs every screen family offers (phone_screenshot, web_screenshot, ...).
 * The family gives the tool its name, its capability and its screen; a subclass adds the verb,
 * its definition and what it does. The tool is offered while the family's screen is in the
 * context and usable says the run can use it, and a call that is not readOnly asks for write
 * approval even from a read tool. act runs a screen action after the phone's pause and turns the
 * port's answer into the reply; actOn first maps the model's ref onto the port's.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.cap.phone.PhoneCapability
import com.pelberio.mika.core.action.Risk as ApprovalRisk
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.withPortRef
import kotlinx.serialization.json.JsonObject

abstract class ScreenTool(val family: ScreenFamily, verbName: String) : AgentTool {
    /** The tool name the model calls, such as phone_screenshot. */
    val name: String = "${family.prefix}_$verbName"

    override val capability: String? get() = family.prefix

    /** The model-facing description, read from the tool's prompt text. */
    fun describe(): String = Prompts.tool(name)

    /** Whether this run's config lets the tool do anything; the screen itself is checked by available. */
    open fun usable(ctx: ToolContext): Boolean = true

    /** Whether a call with raw [args] only reads. */
    open fun readOnly(args: JsonObject): Boolean = risk == Risk.Read

    override fun available(ctx: ToolContext): Boolean = ctx.get(family.key) != null && usable(ctx)

    override fun approvalRisk(args: JsonObject): ApprovalRisk =
        if (!readOnly(args) && risk == Risk.Read) ApprovalRisk(ActionRisk.Write) else super.approvalRisk(args)

    /** Pauses as the phone's pacing asks, then runs [block] on the screen and replies with its result. */
    protected suspend fun act(ctx: ToolContext, block: suspend (ScreenPort) -> ActionResult): ToolExecution {
        val screen = getScreen(ctx)
        if (family == ScreenFamily.Phone) ctx.get(PhoneCapability.KEY)?.pause(ctx.lastSnapshot?.packageName)
        return ctx.action(block(screen))
    }

    /** Like act, on the port's ref for the model's [ref]; a stale ref gives ref_expired. */
    protected suspend fun actOn(ctx: ToolContext, ref: String, block: suspend (ScreenPort, String) -> ActionResult): ToolExecution =
        withPortRef(ctx, ref) { portRef -> act(ctx) { block(it, portRef) } }
}
