/*
 * The credentials of the Volcengine realtime dialogue service: either an API key alone, or the
 * legacy app id with its access key. applyHeaders() puts them on the WebSocket request; toString
 * never shows them.
 */
package com.pelberio.mika.calls

import okhttp3.Request

class VolcRealtimeCredentials(
    private val apiKey: String,
    private val appId: String,
    private val accessKey: String,
) {
    val valid: Boolean
        get() = apiKey.isNotEmpty() && appId.isEmpty() && accessKey.isEmpty() ||
            apiKey.isEmpty() && appId.isNotEmpty() && accessKey.isNotEmpty()

    fun applyHeaders(builder: Request.Builder) {
        if (apiKey.isNotEmpty()) {
            builder.header("X-Api-Key", apiKey)
        } else {
            builder.header("X-Api-App-ID", appId)
            builder.header("X-Api-Access-Key", accessKey)
        }
        builder.header("X-Api-Resource-Id", RESOURCE_ID)
    }

    override fun toString(): String = "VolcRealtimeCredentials(valid=$valid)"

    companion object {
        private const val RESOURCE_ID = "volc.speech.dialog"
    }
}
