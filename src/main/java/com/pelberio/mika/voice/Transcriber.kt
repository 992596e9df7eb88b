/*
 * Sends a recorded WAV to a provider's OpenAI-compatible API and returns the text: either through
 * the audio transcription endpoint (multipart upload) or as input audio in a chat completion that
 * asks for a verbatim transcript. Calls go through HttpSupport, and failures become ModelErrors.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.settings.Provider
import java.io.IOException
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Transcriber(
    private val http: OkHttpClient,
    private val headers: Map<String, String>,
) {
    /** [languageTag] is an ISO 639-1 code, or null to let the model detect the language. */
    suspend fun transcribe(
        provider: Provider,
        apiKey: String?,
        model: String,
        method: TranscribeMethod,
        wav: ByteArray,
        languageTag: String?,
    ): String {
        val base = provider.baseUrl.trimEnd('/')
        val request = Request.Builder().apply {
            headers.forEach { (k, v) -> header(k, v) }
            apiKey?.let { header("Authorization", "Bearer $it") }
        }
        when (method) {
            TranscribeMethod.Transcriptions -> request.url("$base/audio/transcriptions").post(
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "speech.wav", wav.toRequestBody("audio/wav".toMediaType()))
                    .addFormDataPart("model", model)
                    .addFormDataPart("response_format", "json")
                    .apply { languageTag?.let { addFormDataPart("language", it) } }
                    .build(),
            )
            TranscribeMethod.ChatAudio -> request.url("$base/chat/completions").post(
                buildJsonObject {
                    put("model", model)
                    putJsonArray("messages") {
                        addJsonObject {
                            put("role", "user")
                            putJsonArray("content") {
                                addJsonObject {
                                    put("type", "text")
                                    put("text", PROMPT + (languageTag?.let { " The speech is in language \"$it\"." } ?: ""))
                                }
                                addJsonObject {
                                    put("type", "input_audio")
                                    putJsonObject("input_audio") {
                                        put("data", Base64.getEncoder().encodeToString(wav))
                                        put("format", "wav")
                                    }
                                }
                            }
                        }
                    }
                }.toString().toRequestBody("application/json".toMediaType()),
            )
        }
        val built = request.build()
        val raw = try {
            HttpSupport.execute(http, built)
        } catch (e: IOException) {
            throw HttpSupport.networkError(http, built, e)
        }
        if (raw.status == 401 || raw.status == 403) throw ModelError.Auth()
        if (raw.status !in 200..299) throw ModelError.BadResponse("HTTP ${raw.status}: ${raw.body.take(300)}")
        val root = runCatching { Json.parseToJsonElement(raw.body) as JsonObject }.getOrNull()
            ?: throw ModelError.BadResponse("not JSON")
        return when (method) {
            TranscribeMethod.Transcriptions -> root["text"]?.jsonPrimitive?.contentOrNull
            TranscribeMethod.ChatAudio -> (((root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
                ?.get("message") as? JsonObject)?.get("content")?.jsonPrimitive?.contentOrNull
        } ?: throw ModelError.BadResponse("no transcript")
    }

    private companion object {
        const val PROMPT = "Transcribe this audio verbatim. Reply with the transcript only, nothing else."
    }
}
