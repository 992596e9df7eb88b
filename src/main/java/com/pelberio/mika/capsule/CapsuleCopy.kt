/*
 * The capsule's and card's plain-text copy: the pill's tips, the input placeholders, and the hint
 * shown after the capsule is hidden from the card.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

object CapsuleCopy {
    val TALK: String get() = tr(R.string.capsule_tip_talk)
    val EXPAND: String get() = tr(R.string.capsule_tip_expand)
}

object CardCopy {
    val STEER_HINT: String get() = tr(R.string.capsule_hint_steer)
    val ANSWER_HINT: String get() = tr(R.string.capsule_hint_answer)
    val CONTINUE_HINT: String get() = tr(R.string.capsule_hint_continue)
    val START_HINT: String get() = tr(R.string.capsule_hint_start)
    val QUIT_TITLE: String get() = tr(R.string.settings_quit_title)
    val QUIT_BODY: String get() = tr(R.string.capsule_quit_body)

    fun hiddenHint(): String = tr(R.string.capsule_hidden_hint)
}
