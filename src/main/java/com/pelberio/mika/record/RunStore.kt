/*
 * The run records: each run's events as JSON lines in files/runs/RUN_ID.jsonl, opened by open()
 * with the goal as the first event. events() reads a record back (empty when there is none),
 * reader() gives the read-only view tools use, metrics sums each run's model use, and
 * mirrorToExternal copies a record to the app's external files for debugging.
 */
package com.pelberio.mika.record

import android.content.Context
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunRecords
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/** 运行记录存储。 */
class RunStore(val context: Context) {
    private val dir: File get() = File(context.filesDir, "runs").apply { mkdirs() }

    private fun file(runId: String) = File(dir, "$runId.jsonl")

    /** Starts the record of a new run for [goal]. */
    fun open(goal: String): RunHandle {
        val runId = UUID.randomUUID().toString()
        return RunHandle(runId, file(runId)).also {
            it.event(RunEvent.State(System.currentTimeMillis(), "goal", goal))
        }
    }

    /** The events recorded for [runId]; lines that no longer parse are skipped. */
    fun events(runId: String): List<RunEvent> {
        val f = file(runId)
        if (!f.isFile) return emptyList()
        return f.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            runCatching { json.decodeFromString(RunEvent.serializer(), line) }.getOrNull()
        }
    }

    /** Adds [e] to the record of [runId] after the run's own handle closed. */
    @Synchronized
    fun append(runId: String, e: RunEvent) {
        val f = file(runId)
        if (f.isFile) f.appendText(json.encodeToString(RunEvent.serializer(), e) + "\n")
    }

    fun reader(): RunRecords = object : RunRecords {
        override fun events(runId: String): List<RunEvent>? = if (file(runId).isFile) this@RunStore.events(runId) else null
    }

    /** Each recorded run's model use, by run id. */
    val metrics: Map<String, RunMetrics>
        get() = dir.listFiles { f -> f.name.endsWith(".jsonl") }.orEmpty()
            .mapNotNull { f -> f.name.removeSuffix(".jsonl").let { id -> RunMetrics.of(events(id))?.let { id to it } } }
            .toMap()

    /** Copies the record to external files/runs, where it can be pulled from the device. */
    fun mirrorToExternal(runId: String) {
        val target = context.getExternalFilesDir("runs") ?: return
        runCatching { file(runId).copyTo(File(target, "$runId.jsonl"), overwrite = true) }
    }

    internal companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    }
}
