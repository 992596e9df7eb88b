/*
 * The phone's conversation history as remote endpoints page through it (core.remote.RemoteHistory).
 * Conversations and their turns come from the conversation store, run timelines from the run
 * records, and span bodies from the detailed trace files (traces/<run>/<span>). Every page is a
 * window (offset, limit) with the total count. Conversations that remote tasks ran in carry those
 * task ids. Nothing is served while the history switch is off.
 */
package com.pelberio.mika.task

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.remote.RemoteHistory
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.record.RunStore
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Nothing is cached between calls: every page reads the stores again, so a new turn or trace file
 * shows up at the next request.
 */
class PhoneHistory(
    private val conversations: ConversationStore,
    private val runs: RunStore,
    private val traces: File,
    private val enabledNow: () -> Boolean,
    private val remoteTasks: () -> List<RemoteTask>,
) : RemoteHistory {
    /**
     * This is read on each access, so turning the switch off takes effect at the next check.
     */
    override val enabled: Boolean get() = enabledNow()

    override fun conversations(offset: Int, limit: Int): JsonObject {
        val all = conversations.list()
        // A conversation with no remote task gets no task_ids key at all, not an empty array.
        val tasks = remoteTasks().groupBy { it.conversation }
        return buildJsonObject {
            put("total", all.size)
            put("offset", offset)
            putJsonArray("conversations") {
                // Paging is plain drop and take. With offset 5 and limit 10 over 12 conversations,
                // items 5 to 11 are returned. An offset past the end gives an empty array while
                // total still says 12. Negative counts make drop or take throw.
                all.drop(offset).take(limit).forEach { c ->
                    add(buildJsonObject {
                        put("id", c.id)
                        put("title", c.title)
                        put("updated_at_ms", c.updatedAt)
                        tasks[c.id]?.let { list -> putJsonArray("task_ids") { list.forEach { add(it.id) } } }
                    })
                }
            }
        }
    }

    override fun turns(conversation: String, offset: Int, limit: Int): JsonObject? {
        // An unknown conversation gives null, while a known one with no turns gives total 0.
        if (conversations.list().none { it.id == conversation }) return null
        val turns = conversations.turns(conversation)
        return buildJsonObject {
            put("conversation", conversation)
            put("total", turns.size)
            put("offset", offset)
            putJsonArray("turns") {
                // withIndex comes before drop, so each turn keeps its position in the whole
                // conversation. For example, index 7 stays 7 on whichever page it appears.
                turns.withIndex().drop(offset).take(limit).forEach { (i, t) ->
                    add(buildJsonObject {
                        put("index", i)
                        put("user_text", t.userText)
                        put("status", t.status)
                        put("outcome", t.outcome)
                        // Absent optional fields are left out of the object rather than written as
                        // null.
                        t.result?.let { put("result", it) }
                        t.runId?.let { put("run_id", it) }
                        t.atMs?.let { put("at_ms", it) }
                        t.remoteTaskId?.let { put("task_id", it) }
                    })
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun run(conversation: String, runId: String, offset: Int, limit: Int): JsonObject? {
        // A run is served only under a conversation that has a turn naming that run id.
        if (!ownsRun(conversation, runId)) return null
        val events = runs.events(runId)
        return buildJsonObject {
            put("conversation", conversation)
            put("run_id", runId)
            put("total", events.size)
            put("offset", offset)
            putJsonArray("events") { events.drop(offset).take(limit).forEach { add(Json.encodeToJsonElement(it)) } }
            // Spans are not paged. Every page of events lists all span file names, sorted, which
            // are the ids body accepts.
            putJsonArray("spans") { spans(runId).forEach { add(it.name) } }
        }
    }

    override fun body(conversation: String, runId: String, spanId: String, offset: Int, limit: Int): JsonObject? {
        if (!ownsRun(conversation, runId)) return null
        // spanId is only compared with the listed file names and never joined into a path, so only
        // plain files directly in the run's trace folder are read.
        val span = spans(runId).firstOrNull { it.name == spanId } ?: return null
        // The whole file is read before paging, so total counts all of its lines.
        val lines = span.readLines()
        return buildJsonObject {
            put("conversation", conversation)
            put("run_id", runId)
            put("span_id", spanId)
            put("total", lines.size)
            put("offset", offset)
            putJsonArray("lines") { lines.drop(offset).take(limit).forEach { add(it) } }
        }
    }

    private fun ownsRun(conversation: String, runId: String): Boolean =
        conversations.list().any { it.id == conversation } && conversations.turns(conversation).any { it.runId == runId }

    /**
     * A missing trace folder makes listFiles return null, which orEmpty turns into no spans.
     * Subfolders are skipped.
     */
    private fun spans(runId: String): List<File> =
        File(traces, runId).listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }
}
