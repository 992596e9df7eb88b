/*
 * Stand-in for Alibaba Cloud Bailian (DashScope) realtime recognition: the duplex inference
 * WebSocket at /api-ws/v1/inference that voice/BailianProtocol speaks, served by stubs/net's
 * LoopbackServer. The handshake needs "Authorization: Bearer <apiKey>" (else 401). A run-task for
 * an asr task with 16 kHz pcm gets task-started (other parameters: task-failed InvalidParameter);
 * each binary frame of 16-bit PCM is "recognised" by a plain rule, the open sentence naming how much
 * audio the task heard and whether it was loud ("heard 300 ms tone"); finish-task ends the sentence,
 * then sends task-finished and closes.
 */
package stubs.bailian

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.net.LoopbackServer

class BailianStub(private val apiKey: String) : AutoCloseable {
    /** Every task message received (run-task, finish-task), in order. */
    val tasks = CopyOnWriteArrayList<JsonObject>()

    private val server = LoopbackServer(
        http = { LoopbackServer.Response(404, "") },
        webSocket = { req ->
            if (req.path == "/api-ws/v1/inference" && req.bearer == apiKey) null
            else LoopbackServer.Response(401, """{"code":"InvalidApiKey"}""")
        },
        onOpen = { _, peer -> serve(peer) },
    )

    /** The endpoint to put in the speech settings. */
    val url: String get() = "ws://127.0.0.1:${server.port}/api-ws/v1/inference"

    private fun serve(peer: LoopbackServer.WebSocketPeer) {
        var task = ""
        var samples = 0L
        var loud = false
        fun event(name: String, header: String = "", payload: String = "{}") =
            peer.send("""{"header":{"task_id":"$task","event":"$name"$header},"payload":$payload}""")
        fun sentence(end: Boolean) = event("result-generated", payload = """{"output":{"sentence":""" +
            """{"text":"heard ${samples / 16} ms ${if (loud) "tone" else "silence"}","sentence_end":$end}}}""")
        peer.onFrame = { binary, data ->
            if (binary) {
                for (i in 0 until data.size / 2) {
                    if (abs(((data[2 * i].toInt() and 0xff) or (data[2 * i + 1].toInt() shl 8)).toShort().toInt()) > 1000) loud = true
                }
                samples += data.size / 2
                sentence(end = false)
            } else {
                val msg = Json.parseToJsonElement(data.decodeToString()).jsonObject
                tasks += msg
                val header = msg.getValue("header").jsonObject
                task = header.getValue("task_id").jsonPrimitive.content
                val payload = msg.getValue("payload").jsonObject
                val params = payload["parameters"] as? JsonObject
                when (header["action"]?.jsonPrimitive?.content) {
                    "run-task" ->
                        if (payload["task"]?.jsonPrimitive?.content == "asr" && params?.get("format")?.jsonPrimitive?.content == "pcm" &&
                            params["sample_rate"]?.jsonPrimitive?.content == "16000"
                        ) event("task-started")
                        else event("task-failed", header = ""","error_code":"InvalidParameter"""")
                    "finish-task" -> { sentence(end = true); event("task-finished"); peer.close() }
                }
            }
        }
    }

    override fun close() = server.close()
}
