/*
 * The WeChat bot API's data: the bound bot account, a batch of updates with its cursor, one
 * message and the user content (text and images) it carries, an image reference on the CDN with
 * its key, downloaded and uploaded images, and the error the API reports.
 */
package com.pelberio.mika.core.wechat

/** A bound bot: its id and token, and the WeChat user who bound it (the owner). */
data class WechatAccount(
    val botId: String,
    val token: String,
    val ownerId: String,
)

data class WechatUpdates(
    val msgs: List<WechatMessage>,
    /** Where the next fetch continues; empty when the server gave none. */
    val cursor: String,
)

/** What a user sent: text (voice messages count by their transcript) and images. */
data class WechatContent(val text: String, val images: List<WechatImage>)

data class WechatMessage(
    val messageId: String?,
    val fromUserId: String?,
    val contextToken: String?,
    val text: List<String>,
    val images: List<WechatImage>,
) {
    /** The message's user content, or null when it has neither text nor images. */
    fun userContent(): WechatContent? {
        val body = text.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        if (body.isEmpty() && images.isEmpty()) return null
        return WechatContent(body, images)
    }
}

/** An encrypted image on the CDN and the AES key that opens it. */
data class WechatImage(val encryptQueryParam: String, val aesKey: ByteArray?)

class WechatDownloadedImage(val bytes: ByteArray)

/** An image uploaded for sending: its download parameter, key and sizes. */
data class WechatUploadedImage(
    val downloadParam: String,
    val aesKey: ByteArray,
    val cipherSize: Long,
)

/** The API answered with an error; the request definitely failed. */
class WechatApiException(val code: Int, message: String) : Exception("WeChat API error $code: $message")
