/*
 * The phone's end of the relay: one websocket to the gateway's "device" endpoint, authorized by
 * the pairing's device token. Each text frame the gateway sends is one HTTP request from a remote
 * client ({"id","method","path","query","headers","body","owner"}); it is handed to the handler
 * off the socket thread and answered with a frame carrying the same id, the status, content type,
 * headers and body. A lost socket is retried with growing delays; reconnect retries at once. A
 * gateway that refuses the token (401/403) ends the loop in Unauthorized.
 */
package com.pelberio.mika.core.remote

import java.net.InetAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** 中继客户端：经网关转发远程请求。 */
class RelayClient(
    private val scope: CoroutineScope,
    private val handler: (HttpRequest) -> HttpResponse,
    private val http: OkHttpClient = RelayGateway.http(),
) {
    private val _state = MutableStateFlow(RelayState.Off)
    val state: StateFlow<RelayState> = _state.asStateFlow()

    private var job: Job? = null
    private var running: RelayPairing? = null
    @Volatile private var socket: WebSocket? = null
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private enum class End { Closed, Unauthorized }

    /** Keeps a socket for [pairing]; a call for the pairing already held does nothing. */
    @Synchronized
    fun start(pairing: RelayPairing) {
        if (job?.isActive == true && running == pairing) return
        halt()
        running = pairing
        job = scope.launch { loop(pairing) }
    }

    @Synchronized
    fun stop() {
        halt()
        _state.value = RelayState.Off
    }

    /** Drops the current socket (if any) and connects again without waiting. */
    fun reconnect() {
        wake.trySend(Unit)
        socket?.cancel()
    }

    private fun halt() {
        job?.cancel()
        job = null
        running = null
        socket?.cancel()
        socket = null
    }

    private suspend fun loop(pairing: RelayPairing) {
        val url = RelayGateway.parse(pairing.gateway).resolve("device") ?: return
        var backoff = MIN_BACKOFF_MS
        while (currentCoroutineContext().isActive) {
            _state.value = RelayState.Connecting
            val online = CompletableDeferred<Unit>()
            val end = CompletableDeferred<End>()
            val request = Request.Builder().url(url).header("Authorization", "Bearer ${pairing.deviceToken}").build()
            val ws = http.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    online.complete(Unit)
                    _state.value = RelayState.Online
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    scope.launch(Dispatchers.IO) { answer(text)?.let { webSocket.send(it) } }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    end.complete(End.Closed)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    end.complete(End.Closed)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    end.complete(if (response?.code == 401 || response?.code == 403) End.Unauthorized else End.Closed)
                }
            })
            socket = ws
            val outcome = try { end.await() } finally { ws.cancel() }
            if (outcome == End.Unauthorized) {
                _state.value = RelayState.Unauthorized
                return
            }
            _state.value = RelayState.Offline
            // A socket that was up starts the delays over; repeated failures back off.
            if (online.isCompleted) backoff = MIN_BACKOFF_MS
            withTimeoutOrNull(backoff) { wake.receive() }
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    /** Runs one relayed request; a frame that is not a request gets no reply. */
    private fun answer(text: String): String? {
        val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val id = frame["id"]?.jsonPrimitive?.contentOrNull ?: return null
        fun strings(key: String): Map<String, String> = (frame[key] as? JsonObject).orEmpty()
            .mapNotNull { (k, v) -> runCatching { v.jsonPrimitive.content }.getOrNull()?.let { k to it } }.toMap()
        val request = HttpRequest(
            method = frame["method"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "GET",
            path = frame["path"]?.jsonPrimitive?.contentOrNull ?: "/",
            remote = RELAYED,
            query = strings("query"),
            headers = strings("headers").mapKeys { it.key.lowercase() },
            body = frame["body"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            accessOwner = frame["owner"]?.jsonPrimitive?.contentOrNull,
        )
        val response = runCatching { handler(request) }
            .getOrElse { RemoteTaskApi.error(500, "internal_error", it.message ?: "Request failed") }
        return buildJsonObject {
            put("id", id)
            put("status", response.status)
            put("content_type", response.contentType)
            putJsonObject("headers") { response.headers.forEach { (k, v) -> put(k, v) } }
            put("body", response.body)
        }.toString()
    }

    companion object {
        private const val MIN_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 120_000L

        /** Relayed requests carry no peer address; they never count as loopback. */
        private val RELAYED: InetAddress = InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0))
    }
}
