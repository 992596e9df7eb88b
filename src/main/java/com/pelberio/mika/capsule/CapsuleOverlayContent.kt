/*
 * Builds the capsule overlay from controller state and hands it, with remembered callbacks, to
 * CapsuleContent. Callbacks keyed only on the controller keep one instance across recompositions,
 * while those also keyed on shown are rebuilt when a new shown value arrives.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService

internal class CapsuleOverlayContent(
    private val controller: CapsuleController,
    private val note: CapsuleNote?,
    private val shown: CapsuleView.Shown,
    private val talking: Boolean,
) {

    @Composable
    operator fun invoke() {
        val pick = remember(controller) { CapsuleOverlayAction1(controller) }
        val open = remember(controller) { CapsuleOverlayAction2(controller) }
        val flash = controller.flash
        val side = controller.dock.side
        // Tip priority: a note that opens Mika wins, then the Idle kind gets TALK, and any other
        // kind gets EXPAND.
        val tip = if (note?.opensMika == true) {
            tr(R.string.capsule_voice_open)
        } else if (shown.kind == CapsuleKind.Idle) {
            CapsuleCopy.TALK
        } else {
            CapsuleCopy.EXPAND
        }
        // HandedOver gets no cancel callback, so CapsuleContent receives null for onVoice.
        val cancel = if (shown.kind != CapsuleKind.HandedOver) remember(controller) { CapsuleOverlayAction3(controller) } else null
        val alpha = controller.alpha
        val voiceByTouch = talking && controller.talk.byTouch
        val mikaVoice = if (controller.canTalk()) remember(controller) { CapsuleOverlayAction4(controller) } else null
        // The send text shows only while talking that was not started by touch; otherwise,
        // including when not talking, the talk text shows.
        val voiceTip = tr(if (talking && !controller.talk.byTouch) R.string.capsule_voice_send else R.string.capsule_voice_talk)
        // Both run callbacks do nothing when shown has no runKey.
        val onAsk = remember<() -> Unit>(shown, controller) { { shown.runKey?.let { TaskService.cancel(controller.context, it) } } }
        val onHand = remember<() -> Unit>(shown, controller) { { shown.runKey?.let { TaskService.handBack(controller.context, runKey = it) } } }
        CapsuleContent(shown, pick, onAsk, onHand, side = side, voiceTip = tip, onVoice = cancel, alpha = alpha, onTap = open,
            flash = flash, voiceByTouch = voiceByTouch, onMikaVoice = mikaVoice, askMikaTip = voiceTip)
    }
}
