/*
 * Reads one run's record from RunStore and turns it into the run page: a header (goal, how the
 * run ended, the judged verdict, steps, model calls, tokens against the budget, memories used and
 * further facts) and one entry per step. The record is read again on each load, so a running
 * run's page can follow it; memory ids come from the run's memory_search results and are resolved
 * to their current texts, and in builds with detailed traces the run's trace files are counted.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A loaded run: its header, null when the run left no record, and its steps in order. */
data class RunTimeline(val header: TimelineHeader?, val steps: List<TimelineStep>)

/** The run page's state for [runId]; [isRunning] tells whether the run is still live. */
class RunTimelineViewModel(
    private val runStore: RunStore,
    val runId: String,
    private val usedMemoryTexts: (List<String>) -> List<String>,
    private val isRunning: (String) -> Boolean,
) {
    private val _timeline = MutableStateFlow<RunTimeline?>(null)

    /** Null until the record has been read once. */
    val timeline: StateFlow<RunTimeline?> = _timeline.asStateFlow()

    /** True while the run is live, so its record still grows. */
    val running: Boolean get() = isRunning(runId)

    private val labels by lazy { ToolLabels(knownTools()) }

    /** Reads the record on the IO dispatcher and publishes the page built from it. */
    suspend fun load() {
        _timeline.value = withContext(Dispatchers.IO) {
            val events = runStore.events(runId)
            RunTimeline(header(events), steps(events, labels::label))
        }
    }

    private fun header(events: List<RunEvent>): TimelineHeader? {
        if (events.isEmpty()) return null
        val states = events.filterIsInstance<RunEvent.State>()
        val judged = states.lastOrNull { it.name == "outcome" }?.detail
        val usageDetail = states.lastOrNull { it.name == "model_usage" }?.detail
        val usage = usageDetail?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        val metrics = RunMetrics.of(events)
        // The judge only runs on a successful finish; the usage event is written whenever a run
        // finishes, so a record with neither was cut off.
        val outcome = when {
            running -> tr(R.string.task_running)
            judged != null -> tr(R.string.outcome_succeeded)
            usageDetail != null -> tr(R.string.timeline_finished)
            else -> tr(R.string.task_interrupted)
        }
        val memoryIds = events.filterIsInstance<RunEvent.ToolResult>()
            .filter { it.name == "memory_search" }
            .flatMap { memoryIds(it.content) }
            .distinct()
        val start = events.first().atMs
        val end = events.last().atMs
        val details = buildList {
            add(tr(R.string.timeline_started) to DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, uiLocale()).format(Date(start)))
            add(tr(R.string.timeline_duration) to duration(end - start))
            metrics?.let {
                add(tr(R.string.timeline_input_tokens) to UsageCopy.tokens(it.inputTokens))
                add(tr(R.string.timeline_output_tokens) to UsageCopy.tokens(it.outputTokens))
            }
            states.count { it.name == "hand_back" }.takeIf { it > 0 }?.let { add(tr(R.string.timeline_takeovers) to it.toString()) }
            states.lastOrNull { it.name == "apps_after_task" }?.detail?.let { add(tr(R.string.timeline_after_task) to it) }
            if (DetailedTraces.supportedBuild) {
                val spans = File(DetailedTraces(runStore.context).store, runId).listFiles { f -> f.isFile }.orEmpty().size
                add(tr(R.string.timeline_detailed_trace) to trPlural(R.plurals.items, spans, spans))
            }
            add(tr(R.string.timeline_run_id) to runId)
        }
        return TimelineHeader(
            goal = states.firstOrNull { it.name == "goal" }?.detail.orEmpty(),
            outcome = outcome,
            verdict = judged?.let(::verdict).orEmpty(),
            stepsUsed = events.maxOfOrNull { stepOf(it) ?: 0 } ?: 0,
            modelCalls = metrics?.calls ?: 0,
            tokensUsed = metrics?.totalTokens ?: 0L,
            tokenBudget = usage?.get("budget")?.jsonPrimitive?.longOrNull,
            usedMemory = usedMemoryTexts(memoryIds),
            details = details,
        )
    }

    companion object {
        /** A span of time in short form: "850ms", "42s", "3m 5s" or "1h 2m". */
        fun duration(ms: Long): String {
            val s = ms.coerceAtLeast(0) / 1000
            return when {
                ms < 1000 -> "${ms.coerceAtLeast(0)}ms"
                s < 60 -> "${s}s"
                s < 3600 -> "${s / 60}m ${s % 60}s"
                else -> "${s / 3600}h ${s % 3600 / 60}m"
            }
        }

        /** The judged result ("done", "partial", "not_possible", "unknown") in words. */
        private fun verdict(wire: String): String = when (wire) {
            "done" -> tr(R.string.task_done)
            "partial" -> tr(R.string.timeline_partly_done)
            "not_possible" -> tr(R.string.task_not_done)
            else -> tr(R.string.timeline_unclear)
        }

        private fun stepOf(e: RunEvent): Int? = when (e) {
            is RunEvent.ToolResult -> e.step
            is RunEvent.Activity -> e.step
            is RunEvent.Media -> e.step
            else -> null
        }

        /** The ids in a memory_search result's "memories" list; none when it doesn't parse. */
        private fun memoryIds(content: String): List<String> = runCatching {
            Json.parseToJsonElement(content).jsonObject["memories"]?.jsonArray.orEmpty()
                .mapNotNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.content }
        }.getOrDefault(emptyList())

        /** A tool result whose JSON says "ok": false, as the agent loop marks failures. */
        private fun notOk(content: String): Boolean = runCatching {
            Json.parseToJsonElement(content).jsonObject["ok"] == JsonPrimitive(false)
        }.getOrDefault(false)

        /** One entry per recorded step, in step order, with the actions, tools and screenshots. */
        internal fun steps(events: List<RunEvent>, toolLabel: (String) -> String): List<TimelineStep> {
            val start = events.firstOrNull()?.atMs ?: return emptyList()
            return events.mapNotNull { e -> stepOf(e)?.let { it to e } }
                .groupBy({ it.first }, { it.second }).toSortedMap()
                .map { (step, list) ->
                    val activities = list.filterIsInstance<RunEvent.Activity>()
                    val results = list.filterIsInstance<RunEvent.ToolResult>()
                    val shots = list.filterIsInstance<RunEvent.Media>().size
                    val failed = activities.any { it.failed } || results.any { it.error != null || notOk(it.content) }
                    val lines = activities.map { listOfNotNull(it.label, it.target, it.effect).joinToString(" · ") } +
                        results.mapNotNull { r -> r.error?.let { toolLabel(r.name) + ": " + it } }
                    val tags = buildList {
                        addAll(results.map { toolLabel(it.name) }.distinct())
                        if (shots > 0) add(trPlural(R.plurals.screenshots, shots, shots))
                        results.sumOf { it.durationMs }.takeIf { it > 0 }?.let { add(duration(it)) }
                        if (failed) add(tr(R.string.step_failed))
                    }
                    TimelineStep(step, list.minOf { it.atMs } - start, lines, tags, failed)
                }
        }
    }
}
