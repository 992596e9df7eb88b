/*
 * One task run as the capsule sees it: its keys and goal, the latest state and takeover stage,
 * the exchange folded from its activities, which display it runs on, whether its web page is
 * open, and the steer notes sent to it. CardRun is a run placed on the card, with the time it
 * finished when it has.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.ui.Exchange

data class CapsuleRun(
    val key: String,
    val conversationId: String,
    val goal: String,
    val runId: String?,
    val state: TaskState,
    val stage: Takeover.Stage,
    val exchange: Exchange?,
    val displayId: Int,
    val webOpen: Boolean,
    val startedAt: Long,
    val steers: List<SteerNote> = emptyList(),
) {
    /** Waiting for the user: a takeover, a question or a confirmation. */
    val needsUser: Boolean
        get() = state is TaskState.WaitingTakeover || state is TaskState.WaitingInput ||
            state is TaskState.WaitingConfirmation

    val finished: Boolean get() = state is TaskState.Terminal
}

data class CardRun(val run: CapsuleRun, val finishedAt: Long? = null)
