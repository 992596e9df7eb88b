/*
 * The token line shown under one turn of a conversation, made from its run's metrics.
 */
package com.pelberio.mika.core.record

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** 对话每轮的用量文字。 */
object ConversationTokens {
    /** "12.3k tokens · 4 calls", or null without metrics. */
    fun turn(metrics: RunMetrics?): String? {
        val m = metrics ?: return null
        val tokens = if (m.totalTokens >= 1000) String.format(java.util.Locale.ROOT, "%.1fk", m.totalTokens / 1000.0)
        else m.totalTokens.toString()
        return tr(R.string.chat_turn_tokens, tokens, m.calls)
    }
}
