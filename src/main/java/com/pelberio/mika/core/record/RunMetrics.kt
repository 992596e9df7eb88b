/*
 * The model use of one run as its record's "model_usage" event reports it: calls and tokens.
 */
package com.pelberio.mika.core.record

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long

/** 一次运行的用量。 */
data class RunMetrics(val calls: Int, val inputTokens: Long, val outputTokens: Long) {
    val totalTokens: Long get() = inputTokens + outputTokens

    companion object {
        /** The metrics of the last usage event in [events], or null when there is none. */
        fun of(events: List<RunEvent>): RunMetrics? {
            val detail = events.filterIsInstance<RunEvent.State>().lastOrNull { it.name == "model_usage" }?.detail
                ?: return null
            return runCatching {
                val o = Json.parseToJsonElement(detail).jsonObject
                RunMetrics(
                    o.getValue("calls").jsonPrimitive.int,
                    o.getValue("input_tokens").jsonPrimitive.long,
                    o.getValue("output_tokens").jsonPrimitive.long,
                )
            }.getOrNull()
        }
    }
}
