/*
 * Checks a reason for asking the user to look at the phone and turns the request into a UserPeek
 * outcome. execute first maps the reason through the alias table, then rejects anything that is
 * not done, review or a takeover reason. It returns notified=true along with an outcome carrying
 * the message, an optional title and the mapped reason. execute itself sends no notification.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.TAKEOVER_REASONS
import com.pelberio.mika.core.tool.TAKEOVER_REASON_ALIASES
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

// ══════════════════════════════════════════════════════════════════════
//  notify_user
//    提醒用户看手机，返回一种 UserPeek 之 Outcome。
//    reason 先经别名表归一，须为 done、review 或 TAKEOVER_REASONS 之一。
// ══════════════════════════════════════════════════════════════════════

object NotifyUser : AgentTool {
    override val verb = Verb.NotifyUser
    override val label = "提醒用户看手机"
    override val risk = Risk.Read

    /**
     * The enum listed in this schema does not decide acceptance; execute checks against
     * TAKEOVER_REASONS plus done and review instead.
     */
    override val def = ToolDef(
        name = "notify_user",
        description = Prompts.tool("notify_user"),
        parameters = mapOf(
            "reason" to str("Why the user should look at the phone.",
                listOf("done", "review", "payment", "login", "captcha", "decision", "other")),
            "message" to str("Short message for the notification and the user."),
            "title" to str("Optional notification title; default follows reason."),
        ),
        required = listOf("reason", "message"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // A reason with no alias entry is kept unchanged, so an unknown value reaches the
        // membership check as it was sent.
        val reason = a.str("reason")!!.let { TAKEOVER_REASON_ALIASES[it] ?: it }
        // done and review are accepted separately because they are checked outside the takeover
        // list.
        if (reason !in TAKEOVER_REASONS && reason != "done" && reason != "review")
            throw ArgError("reason", "must be one of done|review|${TAKEOVER_REASONS.joinToString("|")}")
        // The message is capped at 1000 characters and the title at 200; the title may be null,
        // and the mapped reason is the one stored.
        return ToolExecution(okObj { put("notified", true) },
            outcome = Outcome.UserPeek(message = a.str("message", max = 1000)!!,
                title = a.str("title", max = 200), reason = reason))
    }
}
