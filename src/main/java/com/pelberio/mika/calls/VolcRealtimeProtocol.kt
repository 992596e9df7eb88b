/*
 * Builds and reads the JSON text frames of the realtime dialogue WebSocket: session creation
 * with the model, prompt and voice, base64 PCM16 audio appends, the greeting, input mute and
 * session close, plus typed reads of incoming frames. Malformed input reads as null.
 */
package com.pelberio.mika.calls

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal object VolcRealtimeProtocol {
    fun create(id: String, config: VolcRealtimeConfig): String = frame(id, "session.update") {
        putJsonObject("session") {
            put("model", VolcRealtimeConfig.MODEL)
            put("instructions", config.systemPrompt)
            put("voice", config.speaker)
            put("input_audio_format", "pcm16")
            put("input_audio_sample_rate", VolcRealtimeClient.INPUT_SAMPLE_RATE)
            put("output_audio_format", "pcm16")
            put("output_audio_sample_rate", VolcRealtimeClient.OUTPUT_SAMPLE_RATE)
            putJsonObject("turn_detection") { put("type", "server_vad") }
            putJsonObject("input_audio_transcription") { put("enabled", true) }
        }
    }

    fun audio(id: String, bytes: ByteArray, byteCount: Int): String = frame(id, "input_audio_buffer.append") {
        put("audio", Base64.encodeToString(bytes, 0, byteCount, Base64.NO_WRAP))
    }

    fun greeting(id: String, text: String): String = frame(id, "response.create") {
        putJsonObject("response") {
            put("type", "greeting")
            put("text", text)
        }
    }

    fun mute(id: String, muted: Boolean): String = frame(id, "input_audio_buffer.mute") {
        put("muted", muted)
    }

    fun close(id: String): String = frame(id, "session.close") {}

    fun parse(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    fun string(frame: JsonObject, key: String): String? =
        (frame[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** The numeric code of an error frame, at the top level or inside "error". */
    fun errorCode(frame: JsonObject): Long? {
        val error = frame["error"] as? JsonObject
        return ((error?.get("code") ?: frame["code"]) as? JsonPrimitive)?.let { it.longOrNull ?: it.content.toLongOrNull() }
    }

    /** The decoded audio delta; null when missing or not valid base64 PCM16. */
    fun pcm(frame: JsonObject): ByteArray? {
        val encoded = string(frame, "delta") ?: return null
        val bytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull() ?: return null
        return bytes.takeIf { it.size % 2 == 0 }
    }

    private fun frame(id: String, type: String, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String =
        buildJsonObject {
            put("event_id", id)
            put("type", type)
            body()
        }.toString()
}
