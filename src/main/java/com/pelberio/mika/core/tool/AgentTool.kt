/*
 * The contract every agent-callable tool implements. Only verb, def, risk and execute are
 * required; the rest have defaults that fit a plain, always-available, serial tool that needs no
 * approval beyond its risk, leaves no log line and adds no observations.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.risk.GateTarget
import kotlinx.serialization.json.JsonObject
import com.pelberio.mika.core.action.Risk as ApprovalRisk

interface AgentTool {
    val verb: Verb
    val def: ToolDef
    val risk: Risk

    /** Short user-facing name of the action. */
    val label: String get() = def.name

    /** Id of the capability the tool belongs to, or null for a general tool. */
    val capability: String? get() = null

    /** True when the tool works without the screen, so it may run while the user holds the phone. */
    val offScreen: Boolean get() = false

    /** True when each call is written to the action log. */
    val logged: Boolean get() = false

    val concurrency: Concurrency get() = Concurrency.Serial

    /** The screen is shown to the model again after the call. */
    val showsScreenAfter: Boolean get() = false

    /** The call's effect on the screen is checked and reported. */
    val reportsEffect: Boolean get() = false

    /** Which money/irreversibility gate this tool's targets go through, if any. */
    val gateTarget: GateTarget? get() = null

    /** Whether the tool is offered in this run. */
    fun available(ctx: ToolContext): Boolean = true

    /** The approval level of one call with raw [args]; by default it follows [risk]. */
    fun approvalRisk(args: JsonObject): ApprovalRisk = ApprovalRisk(
        when (risk) {
            Risk.Read -> ActionRisk.Read
            Risk.Write -> ActionRisk.Write
            Risk.External -> ActionRisk.External
        },
    )

    suspend fun execute(a: Args, ctx: ToolContext): ToolExecution

    /** Facts the result [r] of a call with raw args [o] adds to the run's evidence. */
    fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> = r.observations

    /** The short target text of a logged call, such as the element it touched. */
    fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = null
}
