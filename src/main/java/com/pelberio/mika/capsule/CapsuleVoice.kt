/*
 * Voice input on the capsule: where a hold-to-talk gesture was dropped (send, cancel or edit, by
 * the release point against the panel's two targets), the note shown after a spoken message was
 * sent, and the title the voice panel shows for the card being talked to.
 */
package com.pelberio.mika.capsule

import android.graphics.Rect
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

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
            CardInputKind.Steer -> R.string.capsule_sent_steer
            CardInputKind.Answer -> R.string.capsule_sent_answer
            CardInputKind.Continue -> R.string.capsule_sent_continue
            CardInputKind.Start -> R.string.capsule_sent_start
        }
        return tr(what, text.take(40))
    }

    fun title(card: CardView?): String = when (card) {
        is CardView.Chat -> card.title ?: card.run?.run?.goal ?: tr(R.string.capsule_title_new_task)
        is CardView.Detail -> card.run.run.goal
        is CardView.Kept -> tr(R.string.capsule_title_kept)
        null -> tr(R.string.capsule_title_new_task)
    }
}
