/*
 * The status words and JSON description remote callers see for a task, shared by the MCP tools
 * and the HTTP API so both report a task the same way. A task waiting on a confirmation or a
 * takeover is "waiting_on_phone" because only the user there can act; an open question is
 * "waiting_for_answer".
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** 远程任务的状态描述。 */
object RemoteStatus {
    fun of(state: TaskState): String = when (state) {
        TaskState.Idle -> "queued"
        is TaskState.Running -> "running"
        is TaskState.Held -> if (state.reason.queued) "queued" else "paused"
        is TaskState.WaitingInput -> "waiting_for_answer"
        is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> "waiting_on_phone"
        is TaskState.Succeeded -> "succeeded"
        is TaskState.Failed -> "failed"
        TaskState.Cancelled -> "cancelled"
    }

    /** Whether the task has ended and will not change any more. */
    fun finished(state: TaskState): Boolean = state is TaskState.Terminal

    fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        val s = task.state
        put("task_id", task.id)
        put("status", of(s))
        put("goal", task.goal)
        put("conversation", task.conversation)
        put("started_at_ms", task.createdAtMs)
        when (s) {
            is TaskState.Running -> { put("step", s.step); put("progress", s.note) }
            is TaskState.Held -> put("progress", s.reason.why)
            is TaskState.WaitingInput -> put("question", s.prompt)
            is TaskState.WaitingTakeover -> put("progress", s.message)
            is TaskState.Succeeded -> put("result", s.answer)
            is TaskState.Failed -> put("error", s.reason)
            else -> Unit
        }
        if (task.steers.isNotEmpty()) putJsonArray("steers") {
            task.steers.forEach { st ->
                addJsonObject { put("message_id", st.messageId); put("text", st.text); put("status", st.status) }
            }
        }
    }
}
