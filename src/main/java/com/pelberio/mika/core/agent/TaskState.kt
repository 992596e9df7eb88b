/*
 * The state of a task as the UI, notifications and the service see it: idle, running a step,
 * held at a gate, waiting on the user (takeover, input, confirmation), or ended. Terminal groups
 * the three end states.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.gate.ConfirmationRequest

sealed interface TaskState {
    /** An end state: Succeeded, Failed or Cancelled. */
    sealed interface Terminal : TaskState

    data object Idle : TaskState

    /**
     * Working on [step] with the status [note]. [progress] is the live measure, [tool] the tool
     * being run, [reason] and [narration] what the model said about it, and [preview] the draft
     * of the answer streamed so far.
     */
    data class Running(
        val step: Int,
        val note: String,
        val progress: RunProgress? = null,
        val tool: String? = null,
        val reason: String? = null,
        val narration: String? = null,
        val preview: String? = null,
    ) : TaskState

    /** Stopped at a gate until [reason] clears. */
    data class Held(val reason: GateReason) : TaskState

    /** The user is asked to take over the phone for [reason]; payment details when known. */
    data class WaitingTakeover(
        val reason: String,
        val message: String,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : TaskState

    /** The model asked the user [prompt], optionally offering [options]. */
    data class WaitingInput(val prompt: String, val options: List<String>? = null) : TaskState

    /** The user must approve [request] before the step runs. */
    data class WaitingConfirmation(val request: ConfirmationRequest) : TaskState

    /**
     * Answered with [answer]. [doubtful] marks an answer that could not be verified, with [note]
     * saying why and [unconfirmed] listing side effects still waiting for a final result;
     * [verified] is the review's verdict when [reviewed].
     */
    data class Succeeded(
        val answer: String,
        val doubtful: Boolean = false,
        val note: String? = null,
        val unconfirmed: List<String> = emptyList(),
        val verified: Boolean = false,
        val reviewed: Boolean = false,
    ) : Terminal

    data class Failed(val reason: String, val kind: FailKind) : Terminal

    data object Cancelled : Terminal
}
