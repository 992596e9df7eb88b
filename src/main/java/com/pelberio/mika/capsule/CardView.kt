/*
 * What the open card shows: a chat (a conversation's thread, possibly with its live run, or a
 * blank chat to start one), the detail of one run (its progress, or what it waits for), or the
 * web page the keeper holds.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage

sealed interface CardView {
    /** A chat card for [target]; null targets a new conversation. */
    data class Chat(
        val target: String?,
        val title: String? = null,
        val fresh: Boolean = false,
        val run: CardRun? = null,
    ) : CardView {
        val conversationId: String? get() = target
    }

    data class Detail(val run: CardRun, val content: DetailContent) : CardView

    data class Kept(val page: KeptPage) : CardView
}

/** What a detail card is about. */
enum class DetailContent { Progress, Takeover, Question, Confirmation, Result }

/** How text typed into the card is used. */
enum class CardInputKind { Steer, Answer, Continue, Start }

/** The card's input: its kind (null when the card takes no text now) and its placeholder. */
data class CardInput(val kind: CardInputKind?, val hint: String)
