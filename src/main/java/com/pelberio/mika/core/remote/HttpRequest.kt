/*
 * One parsed HTTP request as the remote endpoints see it. Header names are kept lower-case;
 * accessOwner names whose tasks and records the request may reach, when the transport knows it.
 */
package com.pelberio.mika.core.remote

import java.net.InetAddress

/** 一个 HTTP 请求。 */
data class HttpRequest(
    val method: String,
    val path: String,
    val remote: InetAddress,
    val query: Map<String, String> = emptyMap(),
    /** Lower-case header names to values. */
    val headers: Map<String, String> = emptyMap(),
    val body: String = "",
    val accessOwner: String? = null,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}
