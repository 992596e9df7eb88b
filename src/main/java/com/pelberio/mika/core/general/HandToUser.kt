/*
 * hand_to_user: hands the phone's screen to the user for a step only they may take (paying,
 * logging in, solving a captcha, a personal decision). The reason is normalised through the alias
 * table and must be a takeover reason; the result carries a UserPeek outcome, on which the agent
 * loop shows the takeover (TaskState.WaitingTakeover) and waits until the user hands back. For a
 * payment, the item, amount and address are added to the message the user reads.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.R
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
import com.pelberio.mika.i18n.tr
import kotlinx.serialization.json.put

object HandToUser : AgentTool {
    override val verb = Verb.HandToUser
    override val label = "交给用户"
    override val risk = Risk.Read
    override val logged = true

    override val def = ToolDef(
        name = "hand_to_user",
        description = Prompts.tool("hand_to_user"),
        parameters = mapOf(
            "reason" to str("Why the user must act.", TAKEOVER_REASONS),
            "message" to str("What the user should do, in one or two sentences."),
            "item" to str("payment: the product, with variant and quantity."),
            "amount" to str("payment: the amount due shown on screen."),
            "address" to str("payment: the delivery address."),
        ),
        required = listOf("reason", "message"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val reason = takeoverReason(a.str("reason")!!)
        val details = listOfNotNull(
            a.str("item", max = 300)?.let { tr(R.string.takeover_detail_item, it) },
            a.str("amount", max = 100)?.let { tr(R.string.takeover_detail_amount, it) },
            a.str("address", max = 300)?.let { tr(R.string.takeover_detail_address, it) },
        )
        val message = a.str("message", max = 1000)!! + if (details.isEmpty()) "" else "\n" + details.joinToString(" · ")
        return ToolExecution(
            okObj { put("handed_over", true); put("reason", reason) },
            outcome = Outcome.UserPeek(message = message, title = null, reason = reason),
        )
    }
}

/** [raw] through the alias table; anything but a takeover reason is an argument error. */
internal fun takeoverReason(raw: String, field: String = "reason"): String {
    val reason = TAKEOVER_REASON_ALIASES[raw] ?: raw
    if (reason !in TAKEOVER_REASONS) throw ArgError(field, "must be one of ${TAKEOVER_REASONS.joinToString("|")}")
    return reason
}
