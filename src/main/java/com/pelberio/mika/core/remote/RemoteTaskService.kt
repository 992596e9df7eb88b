/*
 * The lifecycle rules of remote tasks, shared by the MCP tools and the HTTP API: validation of
 * goals, request ids and conversations; deduplication by request id (a resent request returns the
 * task it started instead of starting another); continuing a conversation or opening a new
 * "mcp-<uuid>" one; waiting for a change by polling; and the checks before answering or steering.
 * Questions that only the user on the phone can settle are refused with NeedsPhone.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/** 远程任务的生命周期逻辑。 */
class RemoteTaskService(
    private val tasks: RemoteTasks,
    private val pollMs: Long = 250,
    private val records: RunExportSource? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class WaitResult(val task: RemoteTask, val changed: Boolean)
    data class CancelResult(val taskId: String, val accepted: Boolean, val status: String?)
    data class SteerResult(val taskId: String, val messageId: String)

    /**
     * Starts [goal], in [conversation] when given or else in a new one. With a [requestId] the task
     * takes that id, and a repeat of the same request returns the existing task.
     */
    fun start(goal: String, conversation: String?, requestId: String?): RemoteTask {
        val text = goal.trim()
        if (text.isEmpty()) throw RemoteTaskError.General("goal must not be empty")
        if (text.length > MAX_GOAL) throw RemoteTaskError.General("goal is longer than $MAX_GOAL characters")
        if (conversation != null && !isConversation(conversation)) throw RemoteTaskError.BadConversation(conversation)
        if (requestId != null && !UUID_RE.matches(requestId)) {
            throw RemoteTaskError.General("request_id must be a lowercase UUID")
        }
        val id = requestId ?: UUID.randomUUID().toString()
        tasks.get(id)?.let { existing ->
            if (existing.goal != text || conversation != null && existing.conversation != conversation) {
                throw RemoteTaskError.General("request_id $id was already used for a different request")
            }
            return existing
        }
        return tasks.start(id, text, conversation ?: newConversation())
    }

    fun get(id: String): RemoteTask = tasks.get(id) ?: throw RemoteTaskError.NoSuchTask(id)

    fun list(limit: Int): List<RemoteTask> = tasks.list(limit.coerceIn(1, MAX_LIST))

    /**
     * Waits up to [timeoutS] seconds (clamped to 1..[MAX_WAIT_S]) for the task to change, and
     * returns at once for a task that has already finished.
     */
    suspend fun wait(id: String, timeoutS: Int): WaitResult {
        val first = get(id)
        if (RemoteStatus.finished(first.state)) return WaitResult(first, false)
        val deadline = clock() + timeoutS.coerceIn(1, MAX_WAIT_S) * 1000L
        while (clock() < deadline) {
            delay(pollMs)
            val now = get(id)
            if (now != first) return WaitResult(now, true)
        }
        return WaitResult(get(id), false)
    }

    fun cancel(id: String): CancelResult {
        val task = get(id)
        if (RemoteStatus.finished(task.state)) return CancelResult(id, false, RemoteStatus.of(task.state))
        val accepted = tasks.cancel(id)
        return CancelResult(id, accepted, tasks.get(id)?.let { RemoteStatus.of(it.state) })
    }

    /** Answers the task's open question and returns the task id. */
    fun answer(id: String, text: String): String {
        val task = get(id)
        when (task.state) {
            is TaskState.WaitingInput -> Unit
            is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> throw RemoteTaskError.NeedsPhone(id)
            else -> throw RemoteTaskError.QuestionClosed(id)
        }
        val answer = text.trim()
        if (answer.isEmpty()) throw RemoteTaskError.General("text must not be empty")
        if (answer.length > MAX_ANSWER) throw RemoteTaskError.General("text is longer than $MAX_ANSWER characters")
        if (!tasks.answer(id, answer)) throw RemoteTaskError.QuestionClosed(id)
        return id
    }

    /** Queues [text] for a running task; accepted means queued, not yet acted on. */
    fun steer(id: String, text: String): SteerResult {
        val task = get(id)
        val steer = text.trim()
        if (steer.isEmpty()) throw RemoteTaskError.General("text must not be empty")
        if (steer.length > MAX_GOAL) throw RemoteTaskError.General("text is longer than $MAX_GOAL characters")
        if (RemoteStatus.finished(task.state)) {
            throw RemoteTaskError.General("The task has ended; start a new task in its conversation instead")
        }
        val messageId = tasks.steer(id, steer)
            ?: throw RemoteTaskError.General("The task cannot take instructions right now")
        return SteerResult(id, messageId)
    }

    /** The exported run record of task [id]. */
    fun record(id: String): JsonObject {
        get(id)
        return records?.export(id) ?: throw RemoteTaskError.NoSuchRecord("No run record for task $id")
    }

    companion object {
        const val MAX_GOAL = 4000
        const val MAX_ANSWER = 2000
        const val MAX_WAIT_S = 50
        const val MAX_LIST = 50

        private val UUID_RE = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val CONVERSATION_RE = Regex("mcp-${UUID_RE.pattern}")

        /** A fresh remote conversation id, "mcp-" followed by a random UUID. */
        fun newConversation(): String = "mcp-${UUID.randomUUID()}"

        fun isConversation(id: String): Boolean = CONVERSATION_RE.matches(id)
    }
}
