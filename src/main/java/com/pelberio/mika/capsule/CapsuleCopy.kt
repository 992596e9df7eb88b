/*
 * The capsule's and card's plain-text copy: the pill's tips, the input placeholders, and the hint
 * shown after the capsule is hidden from the card.
 */
package com.pelberio.mika.capsule

object CapsuleCopy {
    const val TALK = "Hold to talk, tap to open"
    const val EXPAND = "Tap to open"
}

object CardCopy {
    const val STEER_HINT = "Tell Mika more…"
    const val ANSWER_HINT = "Your answer…"
    const val CONTINUE_HINT = "Follow up…"
    const val START_HINT = "What should Mika do?"
    const val QUIT_TITLE = "Quit Mika?"
    const val QUIT_BODY = "Running tasks stop and the capsule goes away until you open Mika again."

    fun hiddenHint(): String = "Capsule hidden. Turn it back on in Settings › Floating capsule."
}
