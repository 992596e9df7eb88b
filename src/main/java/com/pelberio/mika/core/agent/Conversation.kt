/*
 * Renders earlier turns into one user message for the model. context keeps the newest turns and
 * drops the oldest while the estimate is over budget, then clips per field and at last the whole
 * body. line turns each turn into one numbered sentence chosen by status and result, and
 * stopSummary decides what a cancelled turn carries forward.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role

/**
 * [context] turns prior turns into one user message that opens with [HEADER].
 */
object Conversation {
    /**
     * Compared against a trimmed outcome in stopSummary; an outcome equal to it carries nothing
     * worth repeating.
     */
    const val CANCELLED_OUTCOME = "\u5df2\u53d6\u6d88"

    const val HEADER =
        "Earlier turns of this conversation (for reference; what you read this time shows the current state):"

    /** The only text bridging a stopped turn into the next. Null when the turn is not cancelled or its
     *  outcome is empty or just the plain cancel note, so such a turn is simply not remembered. */
    fun stopSummary(t: Turn): String? {
        val it = t.outcome.trim().takeIf { it.isNotEmpty() } ?: return null
        return if (t.status == "cancelled" && it != CANCELLED_OUTCOME) it else null
    }

    fun context(turns: List<Turn>, maxTurns: Int = 5, maxTokens: Int = 2500): Message? {
        // A negative maxTurns becomes 0, so the result is null, just as for an empty list.
        val recent = turns.takeLast(maxTurns.coerceAtLeast(0))
        if (recent.isEmpty()) return null
        fun render(ts: List<Turn>, clip: Int) =
            ts.mapIndexed { i, t -> line(i + 1, t, clip) }.joinToString("\n")
        val header = "$HEADER\n"
        // While the whole block is over budget, drop the oldest turn whole rather than cutting lines.
        // Keep at least the most recent turn; its own length is the clip's business.
        var window = recent
        while (window.size > 1 &&
            TokenEstimate.of(header + render(window, Int.MAX_VALUE)) > maxTokens
        ) {
            window = window.drop(1)
        }
        // Int.MAX_VALUE is the no-clip value that clip checks for, so this is the full text of the
        // surviving turns.
        var body = render(window, Int.MAX_VALUE)
        // Budget for the body = whatever the header leaves of [maxTokens] (at least 20); each line is first clipped to a third of that.
        val room = (maxTokens - TokenEstimate.of(header)).coerceAtLeast(20)
        if (TokenEstimate.of(header + body) > maxTokens) {
            // Clipping applies to the user text and the outcome separately, so one line can hold
            // up to two thirds of room. For example, if the header estimates at 40 tokens, room is
            // 2460 and each field is capped at 820.
            body = render(window, room / 3)
            if (TokenEstimate.of(header + body) > maxTokens) {
                // Last resort when the clipped lines together still overflow: the joined body is
                // cut to room as a whole.
                body = TokenEstimate.clip(body, room, "…")
            }
        }
        return Message(Role.User, listOf(Part.Text("$HEADER\n$body")), Author.Mika)
    }

    private fun clip(text: String, max: Int) =
        if (max == Int.MAX_VALUE || TokenEstimate.of(text) <= max) text
        else TokenEstimate.clip(text, max, "…")

    private fun line(n: Int, t: Turn, clip: Int): String {
        // Cases are tried in order, so a Partial or NotPossible result overrides the plain
        // succeeded and unverified wordings. Any status other than the three named ones reads as
        // not finished.
        val result = when {
            // An answered turn that was only partly done or not possible says so up front.
            (t.status == "succeeded" || t.status == "unverified") && t.result == RunOutcome.Partial.wire ->
                "only partly done: ${clip(t.outcome, clip)}"
            (t.status == "succeeded" || t.status == "unverified") && t.result == RunOutcome.NotPossible.wire ->
                "not done: ${clip(t.outcome, clip)}"
            t.status == "succeeded" -> "result: ${clip(t.outcome, clip)}"
            t.status == "unverified" -> "result (could not be verified): ${clip(t.outcome, clip)}"
            // A cancelled turn without a usable stop summary still appears, but only as a bare
            // cancellation.
            t.status == "cancelled" -> stopSummary(t)
                ?.let { "the user stopped this task partway; before the stop: ${clip(it, clip)}" }
                ?: "the user cancelled this task"
            else -> "not finished, reason: ${clip(t.outcome, clip)}"
        }
        // keptPage holds the host. A null keptPageClosed means the page is still running;
        // otherwise it is reported as closed.
        val kept = t.keptPage?.let { host ->
            if (t.keptPageClosed == null) {
                "; after it Mika kept the page on $host running in the background"
            } else {
                "; Mika kept the page on $host running after it, and that page has since been closed"
            }
        } ?: ""
        return "$n. The user said: ${clip(t.userText, clip)}; $result$kept"
    }
}
