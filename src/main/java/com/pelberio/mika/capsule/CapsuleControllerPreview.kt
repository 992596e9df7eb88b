/*
 * Picks the card for the current runs, reloading idle content when the capsule is idle. It opens
 * that card only if it takes input, and then captures the screen. The thumbnail is built on
 * Dispatchers.Default, off the caller's thread.
 */
package com.pelberio.mika.capsule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the card for the shown capsule and attaches a screenshot preview to its input. */
internal suspend fun CapsuleController.previewScreen(shown: CapsuleView.Shown) {
        if (shown.kind == CapsuleKind.Idle) idle = loadIdle()
        val card = CapsuleCards.of(model.cardRuns(), follow, idle)
        if (card == null || CapsuleCards.input(card)?.kind == null) {
            // No card that takes input: just expand
            expand()
            return
        }
        CapsuleCards.conversationOf(card)?.let { follow = it }
        // The followed conversation is set before open and refresh, so the card they show is the
        // chosen one.
        open()
        refresh()
        // If the capture gives nothing, the card stays open without a screenshot.
        val raw = captureScreen() ?: return
        val thumb = withContext(Dispatchers.Default) { thumbOf(raw) }
        // Only attach the screenshot if the card is still expanded
        if (expanded) inputUi = inputUi.copy(screen = PendingScreen(raw, thumb))
}
