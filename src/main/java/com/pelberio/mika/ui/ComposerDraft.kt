package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.core.agent.QuoteMessage

/**
 * One chat draft: the composer's half of [ChatUi] (input, staged attachments and quote), as opposed to what a turn is
 * doing. The run half (queue, mode, pip...) is absent: it is the conversation's state, not the draft's.
 */
internal data class ComposerDraft(
    val input: String = "",
    val attachments: List<PendingAttachment> = emptyList(),
    val quote: QuoteMessage.Quote? = null,
    val followUpMode: FollowUpMode = FollowUpMode.Steer,
    val sharedDraft: SharedDraft? = null,
    val importing: Boolean = false,
    val rejected: List<String> = emptyList(),
    val overLimit: Int = 0,
) {
    /** True when there is anything worth keeping; a follow-up mode on its own does not count. */
    val hasContent: Boolean get() = input.isNotEmpty() || attachments.isNotEmpty() || quote != null || importing || rejected.isNotEmpty()

    /** Writes this draft into [ui], leaving every non-draft field untouched. */
    fun applyTo(ui: ChatUi): ChatUi = ui.copy(
        input = input,
        attachments = attachments,
        quote = quote,
        followUpMode = followUpMode,
        sharedDraft = sharedDraft,
        importing = importing,
        rejectedAttachments = rejected,
        overLimit = overLimit,
    )
}
