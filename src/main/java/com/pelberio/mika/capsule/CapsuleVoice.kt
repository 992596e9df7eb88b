/*
 * Voice input on the capsule: where a hold-to-talk gesture was dropped (send, cancel or edit, by
 * the release point against the panel's two targets), the note shown after a spoken message was
 * sent, and the title the voice panel shows for the card being talked to.
 */
package com.pelberio.mika.capsule

import android.graphics.Rect

object CapsuleVoice {
    enum class Drop { Send, Cancel, Edit }

    /** Cancel or Edit when the release lands on (or within [slop] of) that target, else Send. */
    fun drop(rawX: Float, rawY: Float, cancelAt: Rect?, editAt: Rect?, slop: Int): Drop {
        fun near(r: Rect?) = r != null &&
            rawX >= r.left - slop && rawX <= r.right + slop && rawY >= r.top - slop && rawY <= r.bottom + slop
        return when {
            near(cancelAt) -> Drop.Cancel
            near(editAt) -> Drop.Edit
            else -> Drop.Send
        }
    }

    fun sent(kind: CardInputKind, text: String): String {
        val what = when (kind) {
            CardInputKind.Steer -> "Told Mika"
            CardInputKind.Answer -> "Answered"
            CardInputKind.Continue -> "Followed up"
            CardInputKind.Start -> "Started"
        }
        return "$what: ${text.take(40)}"
    }

    fun title(card: CardView?): String = when (card) {
        is CardView.Chat -> card.title ?: card.run?.run?.goal ?: "New task"
        is CardView.Detail -> card.run.run.goal
        is CardView.Kept -> "Ask about this page"
        null -> "New task"
    }
}
