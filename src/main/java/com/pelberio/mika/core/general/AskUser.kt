/*
 * ask_user: puts a question to the user and waits for the answer, for facts only the user knows or
 * a choice only the user may make. The result carries an Ask outcome; the agent loop shows the
 * question (TaskState.WaitingInput), waits for the user's answer and hands it to the model after
 * this result.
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
import com.pelberio.mika.core.tool.strArray
import kotlinx.serialization.json.put

object AskUser : AgentTool {
    override val verb = Verb.AskUser
    override val label = "询问用户"
    override val risk = Risk.Read
    override val offScreen = true

    override val def = ToolDef(
        name = "ask_user",
        description = Prompts.tool("ask_user"),
        parameters = mapOf(
            "question" to str("The question, short and self-contained."),
            "options" to strArray("Optional answers the user can pick from (up to 6).", 6),
        ),
        required = listOf("question"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val question = a.str("question", max = 1000)!!
        val options = a.strList("options", 1, 6, maxLen = 100)
        return ToolExecution(okObj { put("asked", true) }, outcome = Outcome.Ask(question, options))
    }
}
