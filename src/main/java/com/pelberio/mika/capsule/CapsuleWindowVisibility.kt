/*
 * Which of the capsule's two windows show: the card while expanded, and the pill unless the card
 * is fully out (it comes back as soon as the card starts closing).
 */
package com.pelberio.mika.capsule

data class CapsuleWindows(val capsule: Boolean, val card: Boolean)

fun capsuleWindowVisibility(expanded: Boolean, cardOut: Boolean, closing: Boolean): CapsuleWindows =
    CapsuleWindows(capsule = !expanded || !cardOut || closing, card = expanded)
