/*
 * Opens a realtime dialogue WebSocket and returns a VolcRealtimeSession only once the session
 * reports it is ready. connect adds the credential headers, attaches the socket to the session's
 * listener, then waits up to connectTimeoutMs. On any failure the session is aborted and a
 * VolcRealtimeException is thrown, so a half-open socket is never returned.
 */
package com.pelberio.mika.calls

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class VolcRealtimeClient(
    http: OkHttpClient = defaultHttp,
    private val endpoint: String = ENDPOINT,
    private val connectTimeoutMs: Long = 10_000,
    private val closeTimeoutMs: Long = 3_000,
) {
    /**
     * The client is derived from the one passed in, so a failed handshake is neither redirected
     * nor retried.
     */
    private val client = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun connect(
        credentials: VolcRealtimeCredentials,
        config: VolcRealtimeConfig = VolcRealtimeConfig(),
    ): VolcRealtimeSession {
        val request = Request.Builder().url(endpoint).also(credentials::applyHeaders).build()
        val session = VolcRealtimeSession(config, closeTimeoutMs)
        try {
            session.attach(client.newWebSocket(request, session.listener))
            // On timeout, withTimeoutOrNull gives null and a TIMEOUT exception is thrown. The
            // Exception branch below then catches it, aborts the session and rethrows it
            // unchanged.
            return withTimeoutOrNull(connectTimeoutMs) {
                session.awaitReady()
                session
            } ?: throw VolcRealtimeException(VolcRealtimeException.Kind.TIMEOUT)
        } catch (e: CancellationException) {
            session.abort(VolcRealtimeException(VolcRealtimeException.Kind.NETWORK))
            throw e
        } catch (e: Exception) {
            // Any other error is replaced by a NETWORK-kind exception, so the original cause never
            // leaves connect.
            val safe = e as? VolcRealtimeException
                ?: VolcRealtimeException(VolcRealtimeException.Kind.NETWORK)
            session.abort(safe)
            throw safe
        }
    }

    companion object {
        const val ENDPOINT = "wss://openspeech.bytedance.com/api/v3/duplex/realtime/dialogue"
        const val INPUT_SAMPLE_RATE = 16_000
        const val OUTPUT_SAMPLE_RATE = 24_000
        const val INPUT_CHUNK_BYTES = 640

        /**
         * The default client uses a 10 s connect timeout and sends pings every 15 s.
         */
        private val defaultHttp = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }
}
