/*
 * Stand-in for Volcano Engine's Doubao streaming recognition (sauc bigmodel): the binary frame
 * protocol voice/DoubaoSpeech encodes, over a WebSocket served by stubs/net's LoopbackServer. The
 * handshake needs "X-Api-Key: <apiKey>" and an X-Api-Resource-Id (else 401). A full client request
 * (4-byte header, size, JSON payload, gzip when flagged) asking for 16 kHz pcm gets a gzip'd full
 * server response with a sequence number, or error frame 45000030 when the key is not granted that
 * resource (45000001 for other audio). Each audio-only frame is "recognised" by a plain rule, the
 * text naming how much audio arrived and whether it was loud ("heard 300 ms tone"); the last audio
 * frame (flag 0x2) gets that text as a definite utterance in a response flagged last.
 */
package stubs.doubao

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.net.LoopbackServer

class DoubaoStub(
    private val apiKey: String,
    private val granted: Set<String> = setOf("volc.seedasr.sauc.duration"),
) : AutoCloseable {
    /** The JSON of every full client request received. */
    val requests = CopyOnWriteArrayList<JsonObject>()

    private val server = LoopbackServer(
        http = { LoopbackServer.Response(404, "") },
        webSocket = { req ->
            if (req.headers["x-api-key"] == apiKey && req.headers["x-api-resource-id"] != null) null
            else LoopbackServer.Response(401, """{"error":"invalid credentials"}""")
        },
        onOpen = { req, peer -> serve(req.headers.getValue("x-api-resource-id"), peer) },
    )

    /** The socket address to put in the speech settings. */
    val url: String get() = "ws://127.0.0.1:${server.port}/api/v3/sauc/bigmodel"

    private fun serve(resource: String, peer: LoopbackServer.WebSocketPeer) {
        var seq = 0
        var samples = 0L
        var loud = false
        fun respond(last: Boolean, payload: String) {
            seq++
            val body = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(payload.toByteArray()) } }.toByteArray()
            peer.sendBinary(ByteBuffer.allocate(12 + body.size).put(0x11).put((0x90 or if (last) 0x3 else 0x1).toByte())
                .put(0x11).put(0).putInt(if (last) -seq else seq).putInt(body.size).put(body).array())
        }
        fun error(code: Int, message: String) {
            peer.sendBinary(ByteBuffer.allocate(12 + message.length).put(0x11).put(0xF0.toByte()).put(0x10).put(0)
                .putInt(code).putInt(message.length).put(message.toByteArray()).array())
            peer.close()
        }
        peer.onFrame = { binary, frame ->
            val b = ByteBuffer.wrap(frame).apply { position((frame[0].toInt() and 0x0f) * 4) }
            val type = (frame[1].toInt() shr 4) and 0x0f
            val flags = frame[1].toInt() and 0x0f
            if (flags and 0x1 != 0) b.int
            val data = ByteArray(b.int).also { b.get(it) }
            val plain = if (frame[2].toInt() and 0x0f == 1) GZIPInputStream(data.inputStream()).readBytes() else data
            when {
                !binary -> error(45000001, "frames must be binary")
                type == 0x1 -> {
                    val audio = Json.parseToJsonElement(plain.decodeToString()).jsonObject.also { requests += it }["audio"] as? JsonObject
                    when {
                        resource !in granted -> error(45000030, "resource $resource not granted")
                        audio?.get("format")?.jsonPrimitive?.content != "pcm" || audio["rate"]?.jsonPrimitive?.content != "16000" ->
                            error(45000001, "unsupported audio")
                        else -> respond(false, """{"audio_info":{"duration":0},"result":{"text":""}}""")
                    }
                }
                type == 0x2 -> {
                    for (i in 0 until plain.size / 2) {
                        if (abs(((plain[2 * i].toInt() and 0xff) or (plain[2 * i + 1].toInt() shl 8)).toShort().toInt()) > 1000) loud = true
                    }
                    samples += plain.size / 2
                    val last = flags and 0x2 != 0
                    val text = "heard ${samples / 16} ms ${if (loud) "tone" else "silence"}"
                    respond(last, """{"audio_info":{"duration":${samples / 16}},"result":{"text":"$text",""" +
                        """"utterances":[{"text":"$text","definite":$last}]}}""")
                    if (last) peer.close()
                }
            }
        }
    }

    override fun close() = server.close()
}
