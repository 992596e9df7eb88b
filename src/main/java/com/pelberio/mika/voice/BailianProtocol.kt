/*
 * Converts a Bailian (DashScope) duplex recognition task into live transcript updates: opening
 * sends run-task, closing sends finish-task, and read turns task-started, result-generated,
 * task-finished and task-failed events into Started, Text, Ended or a LiveAsrError. Sentences that
 * end are locked; the open sentence is the tail. The companion validates workspace ids and models.
 */
package com.pelberio.mika.voice

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class BailianProtocol(
    private val model: String,
    private val language: AsrLanguage = AsrLanguage.Auto,
) : LiveAsrProtocol {
    private val taskId = UUID.randomUUID().toString().replace("-", "")
    private val locked = mutableListOf<String>()
    private var open = ""

    override val packetGapMs: Long = 40

    override fun opening(): List<String> = listOf(buildJsonObject {
        putJsonObject("header") {
            put("action", "run-task")
            put("task_id", taskId)
            put("streaming", "duplex")
        }
        putJsonObject("payload") {
            put("task_group", "audio")
            put("task", "asr")
            put("function", "recognition")
            put("model", model)
            putJsonObject("parameters") {
                put("format", "pcm")
                put("sample_rate", PcmRecorder.SAMPLE_RATE)
                language.funAsrName?.let { code -> put("language_hints", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive(code)) }) }
            }
            putJsonObject("input") {}
        }
    }.toString())

    override fun closing(): List<String> = listOf(buildJsonObject {
        putJsonObject("header") {
            put("action", "finish-task")
            put("task_id", taskId)
            put("streaming", "duplex")
        }
        putJsonObject("payload") { putJsonObject("input") {} }
    }.toString())

    override fun read(message: String): LiveAsrUpdate {
        val root = Json.parseToJsonElement(message).jsonObject
        val header = root["header"] as? JsonObject ?: return LiveAsrUpdate.None
        return when (header["event"]?.jsonPrimitive?.contentOrNull) {
            "task-started" -> LiveAsrUpdate.Started
            "result-generated" -> {
                val sentence = ((root["payload"] as? JsonObject)?.get("output") as? JsonObject)
                    ?.get("sentence") as? JsonObject ?: return LiveAsrUpdate.None
                // Heartbeat sentences carry no speech.
                if (sentence["heartbeat"]?.jsonPrimitive?.booleanOrNull == true) return LiveAsrUpdate.None
                val text = sentence["text"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (sentence["sentence_end"]?.jsonPrimitive?.booleanOrNull == true) {
                    if (text.isNotEmpty()) locked += text
                    open = ""
                } else {
                    open = text
                }
                LiveAsrUpdate.Text(stable = joinAsr(locked), tail = open)
            }
            "task-finished" -> LiveAsrUpdate.Ended(joinAsr(locked + open))
            "task-failed" -> {
                val code = header["error_code"]?.jsonPrimitive?.contentOrNull.orEmpty()
                throw LiveAsrError(code, auth = AUTH_CODES.any { code.contains(it, ignoreCase = true) })
            }
            else -> LiveAsrUpdate.None
        }
    }

    companion object {
        /** Models offered as choices; any other valid id can be typed. */
        val MODELS = listOf("fun-asr-realtime", "paraformer-realtime-v2")

        private val AUTH_CODES = listOf("ApiKey", "AccessDenied", "Unauthorized", "Forbidden")
        private val WORKSPACE = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")
        private val MODEL = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

        /** Trimmed, lower-cased id; "" when blank, null when it cannot be part of a host name. */
        fun workspace(input: String): String? {
            val id = input.trim().lowercase()
            if (id.isEmpty()) return ""
            return id.takeIf { WORKSPACE.matches(it) }
        }

        fun validModel(model: String): Boolean = MODEL.matches(model.trim())
    }
}
