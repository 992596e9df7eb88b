/*
 * A text or image shared into Mika, waiting for the navigation host to open it as a draft.
 * [serial] tells two identical shares apart; [inCurrentConversation] puts the draft into the
 * conversation on screen instead of a new one.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedDraft

data class SharedDraftRequest(
    val draft: SharedDraft,
    val serial: Long,
    val inCurrentConversation: Boolean,
)
