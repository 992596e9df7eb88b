/*
 * Doubao (Volcano Engine) streaming recognition. The service speaks a binary frame protocol: a
 * four-byte header, then a sequence number when flagged, a payload size and a JSON or audio
 * payload. DoubaoFrames builds and parses those frames, doubaoConnect opens the socket and wraps
 * it so text frames become full client requests and audio becomes audio-only frames, and
 * DoubaoProtocol reads the decoded server JSON. DoubaoSpeech runs all of it as a LiveSpeech.
 */
package com.pelberio.mika.voice

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A Doubao session: the live pipeline with the Doubao protocol. */
class DoubaoSpeech(
    recorder: StreamingRecorder,
    connect: suspend () -> LiveAsrSocket,
) : SpeechSession by LiveSpeech(recorder, DoubaoProtocol(), connect)

/** Opens the Doubao socket with [credentials] for the plan in [spec]. */
suspend fun doubaoConnect(credentials: DoubaoCredentials, spec: SpeechEngineSpec.Doubao, url: String = DoubaoFrames.URL): LiveAsrSocket {
    val inner = LiveAsrTransport().connect(
        url = url,
        headers = credentials.headers(spec.resourceId) +
            mapOf("X-Api-Connect-Id" to UUID.randomUUID().toString()),
        binary = DoubaoFrames::decode,
    )
    return object : LiveAsrSocket by inner {
        override suspend fun sendText(text: String) = inner.sendAudio(
            if (text == DoubaoFrames.LAST) DoubaoFrames.audio(ByteArray(0), last = true)
            else DoubaoFrames.request(text),
        )

        override suspend fun sendAudio(bytes: ByteArray) = inner.sendAudio(DoubaoFrames.audio(bytes, last = false))
    }
}

/** Reads the decoded Doubao responses; see [DoubaoFrames.decode] for their shape. */
class DoubaoProtocol : LiveAsrProtocol {
    private var started = false

    override val packetGapMs: Long = 40

    override fun opening(): List<String> = listOf(buildJsonObject {
        putJsonObject("user") { put("uid", "mika") }
        putJsonObject("audio") {
            put("format", "pcm")
            put("codec", "raw")
            put("rate", PcmRecorder.SAMPLE_RATE)
            put("bits", 16)
            put("channel", 1)
        }
        putJsonObject("request") {
            put("model_name", "bigmodel")
            put("enable_itn", true)
            put("enable_punc", true)
            put("show_utterances", true)
            put("result_type", "full")
        }
    }.toString())

    override fun closing(): List<String> = listOf(DoubaoFrames.LAST)

    override fun read(message: String): LiveAsrUpdate {
        val root = Json.parseToJsonElement(message).jsonObject
        root["error"]?.jsonPrimitive?.contentOrNull?.let { code ->
            throw LiveAsrError(code, auth = code in DoubaoFrames.AUTH_CODES)
        }
        // The answer to the full client request confirms the session.
        if (!started) {
            started = true
            return LiveAsrUpdate.Started
        }
        val result = (root["payload"] as? JsonObject)?.get("result") as? JsonObject
        val utterances = (result?.get("utterances") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val definite = utterances.filter { it["definite"]?.jsonPrimitive?.booleanOrNull == true }
            .map { it["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
        val text = result?.get("text")?.jsonPrimitive?.contentOrNull.orEmpty().trim()
        if (root["last"]?.jsonPrimitive?.booleanOrNull == true) return LiveAsrUpdate.Ended(text)
        val stable = joinAsr(definite)
        // The full text starts with the definite utterances; the rest is still open.
        val tail = if (text.startsWith(stable)) text.removePrefix(stable).trim() else text
        return LiveAsrUpdate.Text(stable = if (text.startsWith(stable)) stable else "", tail = tail)
    }
}

/** The Doubao binary frames. */
object DoubaoFrames {
    const val URL = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel"

    /** The text a protocol sends to end the audio; it becomes an empty last audio frame. */
    const val LAST = "\u0000last"

    /** Error codes that mean the credentials or plan were refused. */
    val AUTH_CODES = setOf("45000001", "45000010", "45000030")

    private const val FULL_REQUEST = 0x1
    private const val AUDIO_ONLY = 0x2
    private const val FULL_RESPONSE = 0x9
    private const val ERROR = 0xF

    private fun frame(type: Int, flags: Int, json: Boolean, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size)
            .put(0x11)
            .put(((type shl 4) or flags).toByte())
            .put(((if (json) 0x1 else 0x0) shl 4).toByte())
            .put(0)
            .putInt(payload.size)
            .put(payload)
            .array()

    fun request(json: String): ByteArray = frame(FULL_REQUEST, 0, true, json.toByteArray())

    fun audio(pcm: ByteArray, last: Boolean): ByteArray = frame(AUDIO_ONLY, if (last) 0x2 else 0, false, pcm)

    /**
     * A server frame as JSON: `{"payload": …, "last": bool}` for a response, `{"error": code,
     * "message": …}` for an error; null for anything else.
     */
    fun decode(frame: ByteArray): String? {
        if (frame.size < 4) return null
        val buffer = ByteBuffer.wrap(frame)
        val headerSize = (frame[0].toInt() and 0x0F) * 4
        val type = (frame[1].toInt() shr 4) and 0x0F
        val flags = frame[1].toInt() and 0x0F
        val gzip = (frame[2].toInt() and 0x0F) == 0x1
        buffer.position(headerSize)
        return when (type) {
            FULL_RESPONSE -> {
                // Flag bit 0 marks a sequence number; bit 1 marks the last response.
                if (flags and 0x1 != 0) buffer.int
                val body = payload(buffer, gzip)
                buildJsonObject {
                    put("payload", runCatching { Json.parseToJsonElement(body) }.getOrElse { JsonObject(emptyMap()) })
                    put("last", flags and 0x2 != 0)
                }.toString()
            }
            ERROR -> {
                val code = buffer.int
                buildJsonObject {
                    put("error", code.toString())
                    put("message", payload(buffer, gzip))
                }.toString()
            }
            else -> null
        }
    }

    private fun payload(buffer: ByteBuffer, gzip: Boolean): String {
        val size = buffer.int
        val bytes = ByteArray(size.coerceIn(0, buffer.remaining())).also { buffer.get(it) }
        val plain = if (gzip) GZIPInputStream(bytes.inputStream()).use { input ->
            ByteArrayOutputStream().also { input.copyTo(it) }.toByteArray()
        } else bytes
        return plain.toString(Charsets.UTF_8)
    }
}
