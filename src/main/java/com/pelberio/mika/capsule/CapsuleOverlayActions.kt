/*
 * The pill's and card's callbacks as plain function values kept across recompositions: swap the
 * pill's side, tap the pill, open the card, toggle voice, and finish the card's exit.
 */
package com.pelberio.mika.capsule

/** Moves the pill to the other side. */
internal class CapsuleOverlayAction1(private val controller: CapsuleController) : () -> Unit {
    override fun invoke() = controller.swapSide()
}

/** A tap on the pill: a note, a double tap or an expand. */
internal class CapsuleOverlayAction2(private val controller: CapsuleController) : () -> Unit {
    override fun invoke() = controller.tapCapsule()
}

/** Opens the card from the pill's tip. */
internal class CapsuleOverlayAction3(private val controller: CapsuleController) : () -> Unit {
    override fun invoke() = controller.expand()
}

/** Starts or sends voice input from the pill's voice button. */
internal class CapsuleOverlayAction4(private val controller: CapsuleController) : () -> Unit {
    override fun invoke() = controller.toggleTalk()
}

/** The card finished its exit animation. */
internal class CardOverlayAction2(private val controller: CapsuleController) : () -> Unit {
    override fun invoke() = controller.closed()
}
