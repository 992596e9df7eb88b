/*
 * What an operation guard concluded about the run's recent calls: a code naming the pattern
 * (repeating_action, too_many_failures, sandbox_loop, no_progress, read_loop), whether it stops
 * the task or only refuses the call, and the evidence behind it. toJson is the form attached to
 * refusals.
 */
package com.pelberio.mika.core.guard

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class GuardVerdict(
    val code: String,
    val stop: Boolean,
    val evidence: JsonObject = JsonObject(emptyMap()),
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("code", code)
        put("stop", stop)
        put("evidence", evidence)
    }
}
