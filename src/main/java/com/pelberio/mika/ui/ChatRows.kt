/*
 * Builds the ordered row keys the chat panel renders and maps a jump target onto one of those
 * keys. chatItemKeys walks each exchange and emits keys built from a prefix plus the exchange
 * index, and chatItemCount is the size of that list. chatTargetKey rebuilds the same key shapes,
 * using visibleSteer and turnStartKey. Both functions must use the same prefixes and conditions,
 * or a jump resolves to a key with no row.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState

/**
 * The rows the chat panel renders, as stable keys ("u0", "s3"), in display order.
 *
 * [chatItemCount] is derived from the same keys, so the two can't drift.
 */
internal fun chatItemKeys(
    exchanges: List<Exchange>,
    kept: KeptPage?,
    phoneSetupNeeded: Boolean,
    hasBlocked: Boolean,
): List<String> = buildList {
    // "empty" appears only when there are no exchanges and no blocked panel.
    if (exchanges.isEmpty() && !hasBlocked) add("empty")
    exchanges.forEachIndexed { i, ex ->
        if (ex.goal.isNotEmpty()) add("u$i")
        // The status row is hidden while an active exchange streams its answer,
        // and for an inactive exchange with neither steps nor a run.
        val streamingAnswer = ex.status == ExchangeStatus.Working &&
            !ex.preview.isNullOrBlank()
        // An active Working exchange with a nonblank draft hides its status row. An inactive
        // exchange hides it only when it has no steps and a null runId.
        val hideStatus = if (isActive(ex.status)) streamingAnswer
        else ex.steps.isEmpty() && ex.runId == null
        if (!hideStatus) add("s$i")
        val (joined, waiting) = steersAroundDraft(ex.steers)
        // Joined steers come before the draft, waiting ones after it. Each note is keyed by its id,
        // and its answer rows come before its message row.
        for (note in joined) {
            if (!note.finished.isNullOrBlank()) add("a$i-${note.id}")
            if (!note.interrupted.isNullOrBlank()) add("i$i-${note.id}")
            add("m$i-${note.id}")
        }
        // The reply draft, while there is one.
        if (!ex.preview.isNullOrBlank()) add("d$i")
        for (note in waiting) {
            if (!note.finished.isNullOrBlank()) add("a$i-${note.id}")
            if (!note.interrupted.isNullOrBlank()) add("i$i-${note.id}")
            add("m$i-${note.id}")
        }
        // The exchange's outcome strip is always keyed.
        add("r$i")
        // Captured page.
        if (KeptRow.of(ex, kept) != null) add("k$i")
        if (ex.files.isNotEmpty()) add("f$i")
        // The key has no hyphen, so it never equals a steer key of the form "m$i-id".
        if (ex.runId != null && (ex.memoryNotes.isNotEmpty() || ex.skillNotes.isNotEmpty())) add("m$i")
    }
    // The phone-setup row is added only after at least one exchange.
    if (phoneSetupNeeded && exchanges.isNotEmpty()) add("phone-setup")
    // Blocked requests can precede the first exchange. Keep their panel addressable on its own.
    if (hasBlocked) add("blocked")
}

internal fun chatItemCount(
    exchanges: List<Exchange>,
    kept: KeptPage?,
    phoneSetupNeeded: Boolean,
    hasBlocked: Boolean,
): Int = chatItemKeys(exchanges, kept, phoneSetupNeeded, hasBlocked).size

/**
 * The row key a target addresses, or null if its turn does not exist.
 *
 * A target whose own row is missing falls back to the start of its turn.
 */
internal fun chatTargetKey(exchanges: List<Exchange>, target: ChatTarget): String? {
    val turn = target.turnIndex
    // A turn index out of range yields null, so there is nothing to scroll to.
    val ex = exchanges.getOrNull(turn) ?: return null
    return when (target) {
        // A steer message resolves to its own row; the opening goal, or a steer
        // that is no longer visible, resolves to the start of the turn.
        is ChatTarget.Message -> {
            // The index counts only non-withdrawn steers, the same way Reply.steerIndex does.
            val note = target.steerIndex?.let { visibleSteer(ex, it) }
            if (target.steerIndex != null && note != null) "m$turn-${note.id}"
            else turnStartKey(turn, ex)
        }
        // A reply row exists only when the matching text is present; otherwise
        // the turn is what remains.
        is ChatTarget.Reply -> visibleSteer(ex, target.steerIndex)?.let {
            // For Reply(2, 0, interrupted = true) whose note has blank interrupted text, this
            // returns null, and the target falls back to "u2" or "r2".
            if (target.interrupted) {
                if (!it.interrupted.isNullOrBlank()) "i$turn-${it.id}" else null
            } else {
                if (!it.finished.isNullOrBlank()) "a$turn-${it.id}" else null
            }
        } ?: turnStartKey(turn, ex)
        is ChatTarget.Files -> if (ex.files.isNotEmpty()) "f$turn" else turnStartKey(turn, ex)
        is ChatTarget.Status -> "r$turn"
    }
}

private fun visibleSteer(ex: Exchange, index: Int): SteerNote? =
    ex.steers.filterNot { it.state == SteerState.Withdrawn }.getOrNull(index)

private fun turnStartKey(turnIndex: Int, ex: Exchange): String =
    if (ex.goal.isNotEmpty()) "u$turnIndex" else "r$turnIndex"

/**
 * Each variant declares its own turnIndex, so this getter gives every target one common accessor.
 */
private val ChatTarget.turnIndex: Int
    get() = when (this) {
        is ChatTarget.Message -> turnIndex
        is ChatTarget.Reply -> turnIndex
        is ChatTarget.Files -> turnIndex
        is ChatTarget.Status -> turnIndex
    }

/**
 * The visible steers of a turn split around its reply draft: those the run has taken in (joined or
 * cancelled with it) come before the draft, those still waiting (pending, received, or held for the
 * next turn) after it. Withdrawn steers are not shown.
 */
internal fun steersAroundDraft(steers: List<SteerNote>): Pair<List<SteerNote>, List<SteerNote>> =
    steers.filterNot { it.state == SteerState.Withdrawn }.partition {
        it.state != SteerState.Pending && it.state != SteerState.Received && it.state != SteerState.Next
    }
