/*
 * end_not_done: ends the task without success when it cannot be finished, saying why. The result
 * carries a Failure outcome, on which the agent loop ends the run as failed (given up) with the
 * reason as the message the user reads.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

object EndNotDone : AgentTool {
    override val verb = Verb.EndNotDone
    override val label = "结束任务"
    override val risk = Risk.Read
    override val offScreen = true

    override val def = ToolDef(
        name = "end_not_done",
        description = Prompts.tool("end_not_done"),
        parameters = mapOf("reason" to str("Why the task cannot be done, and what was done so far, for the user.")),
        required = listOf("reason"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        ToolExecution(okObj { put("ended", true) }, outcome = Outcome.Failure(a.str("reason", max = 2000)!!))
}
