/*
 * A message the user sent while a run worked, as the conversation shows it: where it stands
 * (waiting, received by the run, next as a new message, cancelled, withdrawn, joined into the
 * answer) and, once joined, the reply it interrupted or followed.
 */
package com.pelberio.mika.task

/** 中途消息的状态。 */
enum class SteerState { Pending, Received, Next, Cancelled, Withdrawn, Joined }

/** True while the run has not taken the message in yet: it still waits or was only received. */
val SteerState.unconsumed: Boolean get() = this == SteerState.Pending || this == SteerState.Received

/** 中途消息。[remote] 表示来自远程调用方。 */
data class SteerNote(
    val id: String,
    val text: String,
    val state: SteerState,
    val interrupted: String? = null,
    val finished: String? = null,
    val remote: Boolean = false,
)
