/*
 * Builds drawer summaries for unsent drafts, each with an id, a title and a fixed 0L.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.i18n.tr

/**
 * Unsent drafts surfaced as pending entries in the drawer list: every stored draft, plus the active
 * conversation's current in-memory draft, keeping only drafts that have content.
 */
internal fun draftConversations(
    draftsMap: Map<String, ComposerDraft>,
    current: ChatUi,
): List<ConversationSummary> {
    val liveId = current.conversationId
    // Right-hand entries win in map `+`, so the live draft replaces a stored draft with the same
    // id.
    val all = draftsMap + listOfNotNull(liveId?.let { it to current.draft() }).toMap()
    return all.filterValues { it.hasContent }.map { (id, draft) ->
            val title = ChatCopy.plainTitle(draft.input).ifBlank { null }
                ?: draft.attachments.firstOrNull()?.name
                ?: tr(R.string.chat_new)
            ConversationSummary(id, title, 0L)
        }
    }
