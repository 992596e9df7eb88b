/*
 * Volcano Engine credentials for Doubao streaming recognition: either the new console's single API
 * key or the legacy console's app id plus access token. headers gives the handshake headers.
 */
package com.pelberio.mika.voice

data class DoubaoCredentials(
    val apiKey: String = "",
    val appId: String = "",
    val accessKey: String = "",
) {
    /** One complete form: an API key alone, or an app id with its access token. */
    val valid: Boolean
        get() = if (apiKey.isNotBlank()) appId.isBlank() && accessKey.isBlank()
            else appId.isNotBlank() && accessKey.isNotBlank()

    fun headers(resourceId: String): Map<String, String> =
        (if (apiKey.isNotBlank()) mapOf("X-Api-Key" to apiKey)
        else mapOf("X-Api-App-Key" to appId, "X-Api-Access-Key" to accessKey)) +
            mapOf("X-Api-Resource-Id" to resourceId)
}
