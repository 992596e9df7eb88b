/*
 * handle_obstacle: reports something that blocks the task and settles it the one way that fits
 * its kind. A login, captcha, payment, permission prompt or other step the user can clear is
 * handed to the user as a takeover (a permission prompt is the user's decision); an obstacle
 * nobody can clear here (the app or site refuses, is down or is not available) ends the task as
 * not done with the description.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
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

object HandleObstacle : AgentTool {
    override val verb = Verb.HandleObstacle
    override val label = "处理障碍"
    override val risk = Risk.Read
    override val logged = true

    private val KINDS = listOf("login", "captcha", "payment", "permission", "blocked", "other")

    override val def = ToolDef(
        name = "handle_obstacle",
        description = Prompts.tool("handle_obstacle"),
        parameters = mapOf(
            "kind" to str("What blocks the task.", KINDS),
            "description" to str("What is on the screen and what the user has to do, or why the task cannot go on."),
        ),
        required = listOf("kind", "description"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val kind = a.str("kind")!!
        val description = a.str("description", max = 1000)!!
        if (kind == "blocked") {
            return ToolExecution(okObj { put("ended", true) }, outcome = Outcome.Failure(description))
        }
        val reason = when (kind) {
            "permission" -> "decision"
            in KINDS -> takeoverReason(kind, "kind")
            else -> throw ArgError("kind", "must be one of ${KINDS.joinToString("|")}")
        }
        return ToolExecution(
            okObj { put("handed_over", true); put("reason", reason) },
            outcome = Outcome.UserPeek(message = description, title = null, reason = reason),
        )
    }
}
