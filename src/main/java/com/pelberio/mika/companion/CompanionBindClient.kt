/*
 * Exchanges a bind token for relay pairing credentials. The token is posted as JSON, and the reply
 * is decoded into BindResponse. The hub websocket URL is then turned into an HTTP gateway base and
 * paired with the tunnel secret. execute() blocks the calling thread for up to the 30-second call
 * timeout.
 */
package com.pelberio.mika.companion

import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.core.remote.RelayPairing
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CompanionBindClient(
    private val http: OkHttpClient = defaultHttp(),
) {
    fun bindRelayPairing(
        bindToken: String,
        apiUrl: String = BIND_URL,
    ): RelayPairing {
        val token = bindToken.trim()
        require(token.startsWith("pbind_")) { "invalid bind token" }

        val body = Json.encodeToString(BindRequest(token))
        val req = Request.Builder()
            .url(apiUrl)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // A non-2xx status throws with its code; use closes the response on every path, including
        // the early return.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("bind failed (${resp.code})")
            val raw = resp.body?.string().orEmpty()
            val parsed = Json.decodeFromString<BindResponse>(raw)
            return parsed.toRelayPairing()
        }
    }

    private fun BindResponse.toRelayPairing(): RelayPairing {
        val hub = hub_wss_url?.trim().orEmpty()
        require(hub.isNotBlank()) { "hub_wss_url missing" }
        // Derive the HTTP(S) gateway base from the hub websocket URL.
        val gateway = hub
            .replace("wss://", "https://")
            .replace("ws://", "http://")
            .substringBefore("/device")
            .trimEnd('/')
            .let { if (it.endsWith("/")) it else "$it/" }
        // The parse result is discarded, so this call matters only for what it does or throws with
        // the derived gateway.
        RelayGateway.parse(gateway)
        return RelayPairing(gateway, tunnel_secret)
    }

    companion object {
        const val BIND_URL = BuildConfig.DEFAULT_BIND_API

        fun defaultHttp(): OkHttpClient =
            OkHttpClient.Builder()
                .callTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
