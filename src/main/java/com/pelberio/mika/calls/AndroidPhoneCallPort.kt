/*
 * Adapts a CallRuntime to the PhoneCallPort interface by turning every call operation into a JSON
 * object. state refreshes the runtime and returns a snapshot. dial, answer, hangup and takeover
 * pass their work to the runtime and wrap the CallActionResult it returns. Each snapshot combines
 * the current settings value with the runtime state value at the moment it is built.
 */
package com.pelberio.mika.calls

import com.pelberio.mika.core.calls.PhoneCallPort
import com.pelberio.mika.core.calls.PhoneCallTask
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AndroidPhoneCallPort(
    private val runtime: CallRuntime,
) : PhoneCallPort {
    override suspend fun state(): JsonObject {
        // The refresh runs before the snapshot so the reported values are current. The action
        // methods do not refresh and report the state the runtime holds after the action.
        runtime.refresh()
        return snapshot()
    }

    override suspend fun dial(number: String?, simId: String?, task: PhoneCallTask?): JsonObject =
        result(runtime.dial(number.orEmpty(), simId, task?.let {
            CallTaskBrief(
                goal = it.goal,
                questions = it.questions,
                context = it.context,
                constraints = it.constraints,
            )
        }))

    override suspend fun answer(callId: String?): JsonObject =
        result(runtime.answer(callId))

    override suspend fun hangup(callId: String?): JsonObject =
        result(runtime.hangup(callId))

    override suspend fun takeover(): JsonObject =
        result(runtime.takeover())

    private fun result(result: CallActionResult): JsonObject = buildJsonObject {
        put("ok", result.ok)
        put("message", result.message)
        // The snapshot is built after the runtime call returns, so it shows the state that follows
        // the action.
        put("call", snapshot())
    }

    private fun snapshot(): JsonObject {
        val config = runtime.settings.state.value
        val state = runtime.state.value
        return buildJsonObject {
            put("enabled", config.enabled)
            put("prepared", state.prepared)
            put("audio_ready", state.audioReady)
            put("audio_verified", config.audioVerified)
            // The key helper_connected takes its value from shellConnected.
            put("helper_connected", state.shellConnected)
            put("notifications_available", state.notificationsAvailable)
            // When an optional value is null, its key is left out entirely rather than written as
            // JSON null.
            state.audioDetail?.let { put("audio_detail", it) }
            put("credentials_configured", config.credentialsConfigured)
            // The phase and direction enum names are lowercased.
            put("phase", state.phase.name.lowercase())
            put("ai_active", state.aiActive)
            put("auto_answer", config.autoAnswer)
            put("auto_answer_pending", state.pendingAutoAnswer)
            put("max_call_seconds", config.maxCallSeconds)
            state.direction?.let { put("direction", it.name.lowercase()) }
            state.callId?.let { put("call_id", it) }
            state.number?.let { put("number", it) }
            state.detail?.let { put("detail", it) }
            // The sims array is always present and is empty when the runtime has no SIM options.
            putJsonArray("sims") {
                state.simOptions.forEach { sim ->
                    add(buildJsonObject {
                        put("id", sim.id)
                        put("label", sim.label)
                        put("default", sim.isDefault)
                    })
                }
            }
        }
    }
}
