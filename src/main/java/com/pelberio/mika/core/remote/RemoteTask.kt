/*
 * A task an external machine handed to this phone, as the remote tools report it: its id (the
 * caller's request id when one was given), goal, conversation, live task state and the steering
 * messages added to it.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState

/** 远程任务的快照。 */
data class RemoteTask(
    val id: String,
    val goal: String,
    val conversation: String,
    val state: TaskState,
    val createdAtMs: Long,
    val steers: List<RemoteSteer> = emptyList(),
)

/** A steering message added to a running task; [status] is pending, received, next or cancelled. */
data class RemoteSteer(val messageId: String, val text: String, val status: String)
