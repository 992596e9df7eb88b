/*
 * Stand-in for Volcengine's realtime dialogue service, the WebSocket VolcRealtimeClient connects
 * to: JSON text events as calls/VolcRealtimeProtocol writes them and VolcRealtimeSession reads
 * them, answered through stubs/net/LoopbackServer. An upgrade without X-Api-Key (or app id and
 * access key) and the dialog resource id is refused with 401. session.update → session.created;
 * input_audio_buffer.mute stops listening; appended PCM16 is cut into turns by a plain energy
 * rule (speech, then 300 ms of quiet): each turn is "transcribed" as "<n> ms of speech" and
 * answered by echoing its audio back at 24 kHz with the text "I heard <n> ms of speech".
 * response.create (the greeting) is spoken as 20 ms of tone per character with its text;
 * session.close → session.closed.
 */
package stubs.realtime

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.net.LoopbackServer

class VolcRealtimeStub : AutoCloseable {
    /** The instructions of every session the app created, in order. */
    val instructions = CopyOnWriteArrayList<String>()

    private val server = LoopbackServer(
        http = { LoopbackServer.Response(404, "") },
        webSocket = { req ->
            val h = req.headers
            val keyed = !h["x-api-key"].isNullOrEmpty() || !h["x-api-app-id"].isNullOrEmpty() && !h["x-api-access-key"].isNullOrEmpty()
            if (keyed && h["x-api-resource-id"] == "volc.speech.dialog") null else LoopbackServer.Response(401, """{"error":"unauthorized"}""")
        },
        onOpen = { _, peer -> Conversation(peer) },
    )

    /** The ws:// address to save as the calls' realtime endpoint. */
    val url: String get() = "ws://127.0.0.1:${server.port}/api/v3/duplex/realtime/dialogue"

    override fun close() = server.close()

    private inner class Conversation(private val peer: LoopbackServer.WebSocketPeer) {
        private var muted = false
        private val turn = java.io.ByteArrayOutputStream()
        private var quietFrames = 0
        private var serial = 0

        init {
            peer.onFrame = { binary, data -> if (binary) peer.close(1003) else receive(Json.parseToJsonElement(String(data)).jsonObject) }
        }

        private fun receive(event: JsonObject) {
            when (event.string("type")) {
                "session.update" -> {
                    instructions += event["session"]?.jsonObject?.string("instructions").orEmpty()
                    send("session.created")
                }
                "input_audio_buffer.mute" -> muted = event["muted"]?.jsonPrimitive?.content == "true"
                "input_audio_buffer.append" -> if (!muted) listen(Base64.getDecoder().decode(event.string("audio")))
                "response.create" -> event["response"]?.jsonObject?.string("text")?.let { text ->
                    speak(tone(text.length * 20), text)
                }
                "session.close" -> send("session.closed")
                else -> send("error") { put("error", buildJsonObject { put("code", 400); put("message", "unknown event") }) }
            }
        }

        /** Plain energy rule: a frame is speech when its mean amplitude passes 300. */
        private fun listen(pcm: ByteArray) {
            val loud = (pcm.indices step 2).sumOf { abs(sample(pcm, it)) } / maxOf(1, pcm.size / 2) > 300
            if (loud) {
                turn.write(pcm)
                quietFrames = 0
            } else if (turn.size() > 0 && ++quietFrames * pcm.size >= 9600) {
                val speech = turn.toByteArray().also { turn.reset(); quietFrames = 0 }
                val ms = speech.size / 32
                val item = "item_${++serial}"
                send("input_audio_buffer.committed")
                send("conversation.item.input_audio_transcription.started") { put("item_id", item) }
                send("conversation.item.input_audio_transcription.completed") { put("item_id", item); put("transcript", "$ms ms of speech") }
                speak(upsample(speech), "I heard $ms ms of speech")
            }
        }

        /** One reply: its audio in 200 ms deltas, then its text. */
        private fun speak(pcm24k: ByteArray, text: String) {
            val id = "resp_${++serial}"
            send("response.output_audio.started") { put("response_id", id) }
            for (at in pcm24k.indices step 9600) {
                val chunk = pcm24k.copyOfRange(at, minOf(at + 9600, pcm24k.size))
                send("response.output_audio.delta") { put("response_id", id); put("delta", Base64.getEncoder().encodeToString(chunk)) }
            }
            send("response.output_audio.done") { put("response_id", id) }
            send("response.output_text.delta") { put("response_id", id); put("delta", text) }
            send("response.output_text.done") { put("response_id", id) }
        }

        private fun send(type: String, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) {
            if (!peer.closed) peer.send(buildJsonObject { put("event_id", "srv_${++serial}"); put("type", type); body() }.toString())
        }
    }

    private companion object {
        fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

        fun sample(pcm: ByteArray, at: Int): Int = (pcm[at].toInt() and 0xff) or (pcm[at + 1].toInt() shl 8)

        /** 16 kHz to 24 kHz by repeating every other sample. */
        fun upsample(pcm: ByteArray): ByteArray {
            val n = pcm.size / 2
            return ByteArray(n * 3 / 2 * 2).also { out ->
                for (i in 0 until out.size / 2) { val s = i * 2 / 3 * 2; out[2 * i] = pcm[s]; out[2 * i + 1] = pcm[s + 1] }
            }
        }

        /** [ms] of a 440 Hz tone at 24 kHz, the stand-in's synthesized speech. */
        fun tone(ms: Int): ByteArray = ByteArray(ms * 48).also { out ->
            for (i in 0 until out.size / 2) {
                val v = (8000 * sin(2 * Math.PI * 440 * i / 24000)).toInt()
                out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
            }
        }
    }
}
