/*
 * wait: pauses the task for a number of seconds, for something outside the screen to happen
 * (a message to arrive, a download or an upload to finish). It needs no screen.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.okObj
import kotlinx.coroutines.delay
import kotlinx.serialization.json.put

object Wait : AgentTool {
    override val verb = Verb.Wait
    override val label = "等待"
    override val risk = Risk.Read
    override val offScreen = true

    override val def = ToolDef(
        name = "wait",
        description = Prompts.tool("wait"),
        parameters = mapOf("seconds" to int_("How long to wait, 1-60.", 1, 60)),
        required = listOf("seconds"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val ms = a.int_("seconds", 1, 60)!! * 1000L
        delay(ms)
        return ToolExecution(okObj { put("waitedMs", ms) }, waitMs = ms)
    }
}
