/*
 * The phone side of remote tasks (core.remote.RemoteTasks). A remote goal becomes an MCP run of
 * TaskService under the caller's task id; the hub remembers each task (owner, goal, conversation,
 * start time, and once it ends its final state, steers, run id and shared files) in
 * remote-tasks.json under filesDir. While the run is live its state and steers are read from the
 * published runs; a task cancelled before TaskService claims it never starts. Each owner sees only
 * its own tasks. RemoteRunIndex/RemoteRunExport give the run records of those tasks to the caller.
 */
package com.pelberio.mika.task

import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.RunExportSource
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.record.RunStore
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/** Finds the run record of a remote task. */
interface RemoteRunIndex {
    /** The run id of task [taskId] when [owner] (null: anyone) may see it. */
    fun runOf(taskId: String, owner: String?): String?
}

/** Exports the run records of remote tasks from the run store. */
class RemoteRunExport(
    private val index: RemoteRunIndex,
    private val owner: String?,
    private val store: () -> RunStore,
) : RunExportSource {
    constructor(index: RemoteRunIndex, store: () -> RunStore) : this(index, null, store)

    override fun scope(owner: String): RunExportSource = RemoteRunExport(index, owner, store)

    override fun export(taskId: String): JsonObject? {
        val runId = index.runOf(taskId, owner) ?: return null
        val events = store().events(runId).takeIf { it.isNotEmpty() } ?: return null
        return buildJsonObject {
            put("task_id", taskId)
            put("run_id", runId)
            put("events", buildJsonArray { events.forEach { add(Json.encodeToJsonElement(it)) } })
        }
    }
}

class RemoteTaskHub(private val app: MikaApp) : RemoteTasks, RemoteRunIndex {
    @Serializable
    private data class Steer(val id: String, val text: String, val status: String)

    @Serializable
    private data class Entry(
        val id: String,
        val owner: String,
        val goal: String,
        val conversation: String,
        val createdAtMs: Long,
        /** succeeded, failed or cancelled once the task ended. */
        val ended: String? = null,
        val text: String? = null,
        val failKind: String? = null,
        val steers: List<Steer> = emptyList(),
        val runId: String? = null,
        val files: List<String> = emptyList(),
    )

    private val file = File(app.filesDir, "remote-tasks.json")
    private val json = Json { ignoreUnknownKeys = true }
    private var entries: List<Entry> =
        runCatching { json.decodeFromString(ListSerializer(Entry.serializer()), file.readText()) }.getOrDefault(emptyList())
    /** Tasks started but not yet claimed by TaskService. */
    private val pending = HashSet<String>()
    @Volatile private var usbOn = false

    override fun scope(owner: String): RemoteTasks = Scoped(owner)

    override fun start(id: String, goal: String, conversation: String): RemoteTask = startFor(null, id, goal, conversation)

    override fun get(id: String): RemoteTask? = find(id, null)?.let(::describe)

    override fun list(limit: Int): List<RemoteTask> = listFor(null, limit)

    override fun cancel(id: String): Boolean = cancelFor(null, id)

    override fun answer(id: String, text: String): Boolean = answerFor(null, id, text)

    override fun steer(id: String, text: String): String? = steerFor(null, id, text)

    override fun runOf(taskId: String, owner: String?): String? = find(taskId, owner)?.runId

    /** TaskService asks before starting the run: true once per started task not cancelled since. */
    @Synchronized
    fun claimStart(id: String): Boolean = pending.remove(id)

    /** Records how the task's run ended. */
    fun ended(id: String, state: TaskState, steers: List<SteerNote>, runId: String?, sharedFiles: List<SharedFile>) {
        update(id) { e ->
            e.copy(
                ended = status(state), text = text(state), failKind = (state as? TaskState.Failed)?.kind?.name,
                steers = steers.map { Steer(it.id, it.text, steerStatus(it.state)) },
                runId = runId ?: e.runId, files = sharedFiles.map { it.name },
            )
        }
    }

    fun rememberRun(id: String, runId: String) = update(id) { it.copy(runId = runId) }

    /** The conversation was deleted: its tasks are forgotten. */
    @Synchronized
    fun forget(conversation: String) {
        entries = entries.filterNot { it.conversation == conversation }
        save()
    }

    /** With USB access on, the user is at the computer next to the phone and can be asked. */
    fun usbChanged(on: Boolean) {
        usbOn = on
    }

    private fun startFor(owner: String?, id: String, goal: String, conversation: String): RemoteTask {
        val entry = Entry(id, owner ?: "relay", goal, conversation, System.currentTimeMillis())
        synchronized(this) {
            entries = (listOf(entry) + entries.filterNot { it.id == id }).take(MAX_ENTRIES)
            pending.add(id)
            save()
        }
        TaskService.startMcp(app, goal, conversation, id, if (usbOn) Attendance.Reachable else Attendance.Unattended)
        return describe(entry)
    }

    private fun listFor(owner: String?, limit: Int): List<RemoteTask> =
        synchronized(this) { entries.filter { owner == null || it.owner == owner }.take(limit) }.map(::describe)

    private fun cancelFor(owner: String?, id: String): Boolean {
        find(id, owner) ?: return false
        val unclaimed = synchronized(this) { pending.remove(id) }
        if (unclaimed) {
            update(id) { it.copy(ended = "cancelled") }
            return true
        }
        live(id) ?: return false
        TaskService.cancelMcp(app, id)
        return true
    }

    private fun answerFor(owner: String?, id: String, text: String): Boolean {
        find(id, owner) ?: return false
        val run = live(id)?.takeIf { it.state.value is TaskState.WaitingInput } ?: return false
        TaskService.answer(app, text, run.key)
        return true
    }

    private fun steerFor(owner: String?, id: String, text: String): String? {
        find(id, owner) ?: return null
        return live(id)?.steerRemote(text)
    }

    private fun find(id: String, owner: String?): Entry? =
        synchronized(this) { entries.firstOrNull { it.id == id && (owner == null || it.owner == owner) } }

    private fun live(id: String): TaskRun? = app.taskState.runs.value.firstOrNull { it.mcpExternalId == id }

    private fun describe(e: Entry): RemoteTask {
        val run = if (e.ended == null) live(e.id) else null
        val state: TaskState = when {
            run != null -> run.state.value
            e.ended == "succeeded" -> TaskState.Succeeded(e.text.orEmpty())
            e.ended == "failed" -> TaskState.Failed(
                e.text.orEmpty(), FailKind.entries.firstOrNull { it.name == e.failKind } ?: FailKind.Interrupted,
            )
            e.ended == "cancelled" -> TaskState.Cancelled
            // Started but not running yet: still queued.
            synchronized(this) { e.id in pending } -> TaskState.Idle
            else -> TaskState.Failed("The task was interrupted", FailKind.Interrupted)
        }
        val steers = run?.steers?.value?.map { RemoteSteer(it.id, it.text, steerStatus(it.state)) }
            ?: e.steers.map { RemoteSteer(it.id, it.text, it.status) }
        return RemoteTask(e.id, e.goal, e.conversation, state, e.createdAtMs, steers)
    }

    private fun update(id: String, change: (Entry) -> Entry) = synchronized(this) {
        entries = entries.map { if (it.id == id) change(it) else it }
        save()
    }

    private fun save() {
        runCatching {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(ListSerializer(Entry.serializer()), entries))
            tmp.renameTo(file)
        }
    }

    private fun status(state: TaskState): String? = when (state) {
        is TaskState.Succeeded -> "succeeded"
        is TaskState.Failed -> "failed"
        TaskState.Cancelled -> "cancelled"
        else -> null
    }

    private fun text(state: TaskState): String? = when (state) {
        is TaskState.Succeeded -> state.answer
        is TaskState.Failed -> state.reason
        else -> null
    }

    private fun steerStatus(state: SteerState): String = when (state) {
        SteerState.Pending -> "pending"
        SteerState.Received, SteerState.Joined -> "received"
        SteerState.Next -> "next"
        SteerState.Cancelled, SteerState.Withdrawn -> "cancelled"
    }

    /** The hub as one owner sees it. */
    private inner class Scoped(private val owner: String) : RemoteTasks {
        override fun scope(owner: String): RemoteTasks = Scoped(owner)
        override fun start(id: String, goal: String, conversation: String) = startFor(owner, id, goal, conversation)
        override fun get(id: String): RemoteTask? = find(id, owner)?.let(::describe)
        override fun list(limit: Int): List<RemoteTask> = listFor(owner, limit)
        override fun cancel(id: String): Boolean = cancelFor(owner, id)
        override fun answer(id: String, text: String): Boolean = answerFor(owner, id, text)
        override fun steer(id: String, text: String): String? = steerFor(owner, id, text)
    }

    private companion object {
        const val MAX_ENTRIES = 200
    }
}
