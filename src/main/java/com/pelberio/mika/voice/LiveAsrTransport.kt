/*
 * Opens the WebSocket a live recogniser talks over, through OkHttp and the app-wide proxy.
 * connect returns once the socket is open; a refused handshake with 401 or 403 becomes an auth
 * LiveAsrError and any other failure an IOException. Binary frames are handed to an optional
 * decoder that turns them into text messages.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.net.NetProxy
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class LiveAsrTransport(private val http: OkHttpClient = client) {

    suspend fun connect(
        url: String,
        headers: Map<String, String> = emptyMap(),
        binary: (ByteArray) -> String? = { null },
    ): LiveAsrSocket {
        val incoming = Channel<String>(Channel.UNLIMITED)
        val opened = CompletableDeferred<Unit>()
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(Unit)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                incoming.trySend(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                binary(bytes.toByteArray())?.let { incoming.trySend(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                incoming.close()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                incoming.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                val error = if (code == 401 || code == 403) LiveAsrError("HTTP $code", auth = true)
                    else if (code != null) LiveAsrError("HTTP $code", auth = false)
                    else t as? IOException ?: IOException(t)
                opened.completeExceptionally(error)
                incoming.close(error)
            }
        })
        try {
            opened.await()
        } catch (e: Throwable) {
            ws.cancel()
            throw e
        }
        return object : LiveAsrSocket {
            override val incoming: ReceiveChannel<String> = incoming

            override suspend fun sendText(text: String) {
                if (!ws.send(text)) throw IOException("ASR socket closed")
            }

            override suspend fun sendAudio(bytes: ByteArray) {
                if (!ws.send(bytes.toByteString())) throw IOException("ASR socket closed")
            }

            override fun close() {
                if (!ws.close(1000, null)) ws.cancel()
                incoming.close()
            }
        }
    }

    companion object {
        private val client: OkHttpClient by lazy {
            NetProxy.shared.client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .pingInterval(15, TimeUnit.SECONDS),
            )
        }
    }
}
