/*
 * What the capsule shows. Hidden, or Shown with its kind (idle, working, needs you, handed over,
 * done, failed), whether it is the bare pill or carries a line of text, the run counts and the
 * lines the pill shows. CapsuleInputs is everything the model decides from.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage

enum class CapsuleKind { Idle, Working, NeedsYou, HandedOver, Done, Failed }

sealed interface CapsuleView {
    data object Hidden : CapsuleView

    data class Shown(
        val kind: CapsuleKind,
        /** True for the bare pill, false when a subtitle bubble is shown next to it. */
        val pill: Boolean,
        /** Runs on the card. */
        val count: Int,
        /** Runs waiting for the user. */
        val needCount: Int,
        val subtitle: String?,
        val detail: String?,
        /** Finished and total steps of the shown run, for its progress ring. */
        val done: Int,
        val total: Int,
        val runKey: String?,
        /** A stable key for the shown content, so its animation restarts only on a change. */
        val taskKey: Int,
        val fromNote: Boolean = false,
    ) : CapsuleView
}

data class CapsuleInputs(
    val runs: List<CapsuleRun>,
    val mode: CapsuleMode,
    val mikaInForeground: Boolean,
    val unlocked: Boolean,
    val accessibility: Boolean,
    val expanded: Boolean,
    val kept: KeptPage?,
)
