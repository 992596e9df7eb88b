/*
 * Renders the open card: the quit confirmation while controller.quitConfirm is set, otherwise
 * CapsuleCard fed from controller state, a queued follow-up count and an open callback.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.pelberio.mika.task.QueuedSource

internal class CardContent(
    private val controller: CapsuleController,
    private val height: Dp,
    private val view: CardView,
) {

    @Composable
    operator fun invoke() {
        if (controller.quitConfirm) {
            QuitCard(actions = controller.actions, height = height)
        } else {
            val ui = controller.preview
            val transcript = controller.zoomed
            val pick = controller.actions
            val elapsed: @Composable (Long?) -> String? = { controller.elapsed(it) }
            val input = controller.inputUi
            val dock = controller.thread
            val openHeight = height
            val handleChanged = remember(controller) { HandleReference(controller) }
            // For example, three follow-ups for this conversation, one claimed and one from
            // another source, count as 1; a view with no conversation counts as 0.
            val conversation = CapsuleCards.conversationOf(view)
            // Explicit follow-ups still waiting for this conversation
            val queued = if (conversation != null) controller.followUps.count { it.conversationId == conversation && !it.claimed && it.source == QueuedSource.Explicit } else 0
            // Reads the conversation at tap time and does nothing when the view has none.
            val onOpen = remember<() -> Unit>(view, controller) { { CapsuleCards.conversationOf(view)?.let(controller::open) } }
            CapsuleCard(view = view, preview = ui, zoomed = transcript, actions = pick, elapsed = elapsed, answering = input, input = dock, height = openHeight, onHandleOffChanged = handleChanged, queued = queued, onOpen = onOpen)
        }
    }
}
