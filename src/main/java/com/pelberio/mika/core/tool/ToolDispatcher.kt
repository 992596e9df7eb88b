/*
 * Runs a run's tools: it offers the definitions of the tools available in this run, finds a tool
 * by current or legacy name, parses the call's arguments against the tool's definition (an
 * ArgError becomes an invalid_arguments reply), executes it with the run's ToolContext, and adds
 * the observations of each result to the run's EvidenceLog. It also remembers which surface
 * (phone or web) the last call used.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.model.ToolSpec
import kotlinx.serialization.json.JsonObject

class ToolDispatcher(
    val tools: List<AgentTool>,
    val ctx: ToolContext,
    private val legacy: LegacyNames? = null,
) {
    /** Lookup by name, with legacy names resolved. */
    val index = ToolIndex(tools) { legacy?.resolve(it) }

    /** Evidence gathered by this run's calls. */
    val log = EvidenceLog()

    /** "phone" or "web": the surface the last screen call acted on, or null before any. */
    @Volatile
    var surface: String? = null
        private set

    /** Memory changes the tools saved in this run. */
    val savedChanges: List<Change> get() = ctx.savedChanges

    /** Definitions of the tools available in this run, as the model is given them. */
    fun definitions(): List<ToolSpec> = tools.filter { it.available(ctx) }.map { it.def.spec() }

    /** The available tool called [name] (or formerly called so), or null. */
    fun tool(name: String): AgentTool? = index[name]?.takeIf { it.available(ctx) }

    /** Tells whether the tool called [name] works without the screen. */
    fun offScreenGuard(): (String) -> Boolean = { name -> index[name]?.offScreen == true }

    /** Runs [tool] with the raw arguments [args] as step [step]. */
    suspend fun execute(tool: AgentTool, args: JsonObject, step: Int): ToolExecution {
        ctx.currentStep = step
        val exec = try {
            tool.execute(Args(tool.def, args), ctx)
        } catch (e: ArgError) {
            invalid(e)
        }
        tool.capability?.takeIf { it == "phone" || it == "web" }?.let { surface = it }
        log.add(tool.observations(args, exec, log))
        return exec
    }

    /** The reply to a call of a tool that does not exist here. */
    fun unknown(name: String): ToolExecution =
        fail("unknown_tool", legacy?.hint(name) ?: "There is no tool named $name.")
}
