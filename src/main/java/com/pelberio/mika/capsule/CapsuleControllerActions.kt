/*
 * Implements the card's actions by passing each button or input event to the CapsuleController it
 * wraps. Run-level actions go to TaskService, keyed by the run key. Input edits replace
 * controller.inputUi with a copy that changes one field. Actions that hand control elsewhere, such
 * as take over, opening the app, closing the kept page or teach, collapse the capsule afterwards.
 */
package com.pelberio.mika.capsule

import android.widget.Toast

import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.quit.MikaQuit
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.FollowUpMode

class CapsuleControllerActions(private val controller: CapsuleController) : CardActions {
    override fun collapse() = controller.collapse()

    override fun stop(runKey: String) { TaskService.cancel(controller.context, runKey) }

    override fun takeOver(runKey: String) {
        // The wait key is null when no run matches the key or the run has no takeover, and that
        // null is still passed on.
        val wait = controller.runFor(runKey)?.takeover?.waitKey
        TaskService.takeOver(controller.context, wait, runKey)
        collapse()
    }
    override fun resume(runKey: String) { TaskService.resume(controller.context, runKey) }
    override fun answer(runKey: String, text: String) { TaskService.answer(controller.context, text, runKey) }

    override fun approve(runKey: String, requestKey: Int) { TaskService.approve(controller.context, requestKey, runKey) }
    override fun decline(runKey: String, requestKey: Int) { TaskService.decline(controller.context, requestKey, runKey) }

    override fun openMika(conversationId: String) {
        controller.open(conversationId)
        collapse()
    }

    override fun zoom(on: Boolean) = controller.zoom(on)

    override fun openInput() = controller.openInput()
    /**
     * Copying keeps the pending screenshot and follow-up mode as they were, changing only the
     * draft.
     */
    override fun draft(text: String) { controller.inputUi = controller.inputUi.copy(draft = text) }
    override fun send() = controller.send()
    override fun freshChat(fresh: Boolean) = controller.freshChat(fresh)
    override fun loadEarlier() = controller.loadEarlier()
    override fun captureScreen() = controller.captureForCard()
    override fun dropScreen() { controller.inputUi = controller.inputUi.copy(screen = null) }
    override fun setFollowUpMode(mode: FollowUpMode) { controller.inputUi = controller.inputUi.copy(followUpMode = mode) }

    // Closes the input and releases the card drag before asking to confirm quitting
    override fun askQuit() {
        controller.closeInput()
        // The handle is cleared before applyDrag, so the drag is applied from the released state.
        controller.cardHandle = null
        controller.applyDrag()
        controller.quitConfirm = true
    }
    override fun cancelQuit() { controller.quitConfirm = false }
    override fun quit() { MikaQuit.quit(controller.context) }

    override fun closeKeptPage() { controller.keeper.close(KeptPageClose.User); collapse() }

    // Opens the app on the teach screen, passing the current draft (if any) as the goal
    override fun teach() {
        // A blank draft becomes null, so for example "  " adds no teach_goal extra while " find it
        // " adds "find it".
        val game = controller.inputUi.draft.trim().ifEmpty { null }
        val intent = TaskService.openAppIntent(controller.context).putExtra("open_teach", true)
        if (game != null) {
            intent.putExtra("teach_goal", game)
        }
        // If starting the activity throws, the error is swallowed and the capsule still collapses.
        runCatching { controller.context.startActivity(intent) }
        collapse()
    }
    override fun hideCapsule() {
        // Turns the capsule off through the shared flags, and the long toast tells the user how it
        // was hidden.
        controller.flags.capsuleMode = CapsuleMode.Off
        Toast.makeText(controller.context, CardCopy.hiddenHint(), Toast.LENGTH_LONG).show()
    }
}
