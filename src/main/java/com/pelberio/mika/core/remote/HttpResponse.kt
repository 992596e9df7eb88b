/*
 * One HTTP response of the remote endpoints: a status, a text body and its content type, plus any
 * extra headers.
 */
package com.pelberio.mika.core.remote

import kotlinx.serialization.json.JsonElement

/** 一个 HTTP 响应。 */
data class HttpResponse(
    val status: Int,
    val body: String = "",
    val contentType: String = JSON,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        const val JSON = "application/json; charset=utf-8"

        fun json(status: Int, body: JsonElement) = HttpResponse(status, body.toString())
    }
}
