/*
 * Branching and retrying a turn. branchableTurn and retryableTurn read the turn index from a chat
 * row key ("u2", "r2", "m2-id") and say whether that turn may be branched from or retried;
 * retryText gives the editable prompt of a retried goal; BranchRetry is what a retry produced.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.RetryAttachmentResult
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.userscreen.UserScreenMessage

/**
 * A retried turn copied into [conversationId] with [text] as its prompt. [notice] is true when
 * something could not come along: the shared screen ([hadScreen]) or files ([problems]).
 */
data class BranchRetry(
    val conversationId: String,
    val text: String,
    val notice: Boolean,
    val problems: List<RetryAttachmentResult>,
    val hadScreen: Boolean,
)

/** The turn a row key belongs to, or null for keys that name no turn ("empty", "blocked"). */
private fun turnOf(key: String): Int? = Regex("^[a-z](\\d+)(-.*)?$").matchEntire(key)?.groupValues?.get(1)?.toIntOrNull()

/** The turn of [key] when it exists, has settled and branching is not [blocked]; else null. */
fun branchableTurn(exchanges: List<Exchange>, key: String, blocked: Boolean): Int? {
    if (blocked) return null
    val turn = turnOf(key) ?: return null
    val ex = exchanges.getOrNull(turn) ?: return null
    return turn.takeIf { !ex.status.active() }
}

/** Like [branchableTurn], and the turn must have a goal to send again. */
fun retryableTurn(exchanges: List<Exchange>, key: String, blocked: Boolean): Int? =
    branchableTurn(exchanges, key, blocked)?.takeIf { exchanges[it].goal.isNotBlank() }

/** The words of a goal, without its page, quote, attachment and screen wrappers. */
fun retryText(goal: String): String =
    UserScreenMessage.parse(AttachmentLines.words(QuoteMessage.words(AttachedPage.words(goal)))).words
