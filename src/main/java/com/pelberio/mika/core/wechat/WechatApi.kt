/*
 * Talks to the WeChat bot (iLink) HTTP API over OkHttp: long-polls getupdates for new messages,
 * sends text and image messages, uploads images (encrypted with AES-128-ECB) to the CDN and
 * downloads and decrypts received ones. Every JSON call carries the bot token; a non-zero ret or
 * errcode becomes WechatApiException, and transport failures stay IOExceptions. The API and CDN
 * base URLs are constructor parameters, defaulting to the public endpoints.
 */
package com.pelberio.mika.core.wechat

import com.pelberio.mika.core.net.NetProxy
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Only the URLs and the client are kept here. Every call takes the WechatAccount whose token goes
 * into the Authorization header, so one instance can serve several accounts.
 */
class WechatApi(
    /** Read per request, so a changed setting applies to the next call. */
    private val baseUrl: () -> String = { DEFAULT_BASE_URL },
    private val cdnUrl: String = DEFAULT_CDN_URL,
    private val http: OkHttpClient = defaultClient(),
) {
    /** Fetches the messages after [cursor]; cancelling the coroutine cancels the long poll. */
    suspend fun updatesCancellable(account: WechatAccount, cursor: String): WechatUpdates {
        // The enqueue callback is bridged into the coroutine, so no thread is blocked while the
        // server holds the long poll open.
        val root = suspendCancellableCoroutine<JsonObject> { cont ->
            val call = http.newCall(post(account, "ilink/bot/getupdates", buildJsonObject {
                put("get_updates_buf", cursor)
                putBaseInfo()
            }))
            // The cancel hook is registered before the call is enqueued, so cancelling the
            // coroutine at any point aborts the HTTP call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) {
                    // read throws on a non-2xx status, a non-JSON body or a non-zero ret/errcode,
                    // and any of these resumes the coroutine with that exception. use closes the
                    // response either way.
                    runCatching { response.use(::read) }
                        .onSuccess { cont.resume(it) }
                        .onFailure { cont.resumeWithException(it) }
                }
            })
        }
        // A missing msgs field gives no messages, and array entries that are not objects are
        // dropped.
        val msgs = (root["msgs"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map(::message)
        // The next cursor comes from get_updates_buf, which is an empty string when the reply
        // lacks it.
        return WechatUpdates(msgs, str(root, "get_updates_buf").orEmpty())
    }

    // This call blocks the calling thread, because sendItem runs OkHttp's synchronous execute.
    fun sendText(account: WechatAccount, toUserId: String, clientId: String, text: String, contextToken: String?) {
        sendItem(account, toUserId, clientId, contextToken, buildJsonObject {
            put("type", TEXT)
            putJsonObject("text_item") { put("text", text) }
        })
    }

    /** Encrypts and uploads [bytes] as an image for [toUserId]. */
    fun uploadImage(account: WechatAccount, toUserId: String, bytes: ByteArray): WechatUploadedImage {
        // Each upload gets a fresh random 16-byte AES key, and the same key is returned for
        // sendImage.
        val key = ByteArray(16).also { random.nextBytes(it) }
        val cipher = aes(Cipher.ENCRYPT_MODE, key).doFinal(bytes)
        // The filekey is 16 random bytes as 32 hex characters. It is sent both to getuploadurl and
        // in the CDN query, which ties the two requests together.
        val fileKey = hex(ByteArray(16).also { random.nextBytes(it) })
        val reply = execute(post(account, "ilink/bot/getuploadurl", buildJsonObject {
            put("filekey", fileKey)
            put("media_type", 1)
            put("to_user_id", toUserId)
            // rawsize and rawfilemd5 describe the plain image, and filesize describes the
            // ciphertext. PKCS5 padding always adds 1-16 bytes, so 1000 bytes encrypt to 1008 and
            // 1024 to 1040.
            put("rawsize", bytes.size)
            put("rawfilemd5", hex(MessageDigest.getInstance("MD5").digest(bytes)))
            put("filesize", cipher.size)
            put("no_need_thumb", true)
            put("aeskey", hex(key))
            putBaseInfo()
        }))
        // A reply without upload_param throws with code -1, because the CDN URL cannot be built
        // without it.
        val uploadParam = str(reply, "upload_param") ?: throw WechatApiException(-1, "no upload_param")
        val request = Request.Builder()
            .url("${cdnUrl.trimEnd('/')}/upload?encrypted_query_param=${enc(uploadParam)}&filekey=${enc(fileKey)}")
            .post(cipher.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // The CDN returns the download parameter in the x-encrypted-param header, not in the body.
        // A non-2xx status throws with that status as the code.
        val downloadParam = http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw WechatApiException(response.code, "CDN upload failed")
            response.header("x-encrypted-param") ?: throw WechatApiException(-1, "no download param")
        }
        // The key and ciphertext size are kept so sendImage can tell the recipient how to fetch
        // and decrypt the file.
        return WechatUploadedImage(downloadParam, key, cipher.size.toLong())
    }

    fun sendImage(
        account: WechatAccount,
        toUserId: String,
        clientId: String,
        image: WechatUploadedImage,
        contextToken: String?,
    ) {
        sendItem(account, toUserId, clientId, contextToken, buildJsonObject {
            put("type", IMAGE)
            putJsonObject("image_item") {
                putJsonObject("media") {
                    put("encrypt_query_param", image.downloadParam)
                    // The key travels as base64 of its hex text.
                    put("aes_key", Base64.getEncoder().encodeToString(hex(image.aesKey).toByteArray()))
                    put("encrypt_type", 1)
                }
                // mid_size is the encrypted size from the upload, not the original image size.
                put("mid_size", image.cipherSize)
            }
        })
    }

    /** Downloads and decrypts a received image. */
    suspend fun downloadImage(image: WechatImage): WechatDownloadedImage = withContext(Dispatchers.IO) {
        // OkHttp's execute blocks, so the download runs on the IO dispatcher.
        val request = Request.Builder()
            .url("${cdnUrl.trimEnd('/')}/download?encrypted_query_param=${enc(image.encryptQueryParam)}")
            .build()
        val body = http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("CDN download HTTP ${response.code}")
            val bytes = response.body?.bytes() ?: throw IOException("empty image")
            // The check allows 16 bytes beyond MAX_BYTES, which is the most PKCS5 padding can add
            // to an image of the maximum size.
            if (bytes.size > WechatImages.MAX_BYTES + 16) throw IOException("Image size limit exceeded")
            bytes
        }
        val key = image.aesKey
        // An image with no key is returned as downloaded, without decryption.
        WechatDownloadedImage(if (key == null) body else aes(Cipher.DECRYPT_MODE, key).doFinal(body))
    }

    // Text and image sends share this envelope: an empty from_user_id, and an item_list holding
    // exactly the one item given.
    private fun sendItem(account: WechatAccount, toUserId: String, clientId: String, contextToken: String?, item: JsonObject) {
        execute(post(account, "ilink/bot/sendmessage", buildJsonObject {
            putJsonObject("msg") {
                put("from_user_id", "")
                put("to_user_id", toUserId)
                put("client_id", clientId)
                put("message_type", BOT_MESSAGE)
                put("message_state", FINISHED)
                // context_token is included only when the caller has one, for example from the
                // received message being answered.
                contextToken?.let { put("context_token", it) }
                putJsonArray("item_list") { add(item) }
            }
            putBaseInfo()
        }))
    }

    // add copies each entry of item into a new object inside the array.
    private fun kotlinx.serialization.json.JsonArrayBuilder.add(item: JsonObject) = addJsonObject {
        item.forEach { (k, v) -> put(k, v) }
    }

    // Every JSON request, whether getupdates, getuploadurl or sendmessage, carries base_info with
    // the channel version.
    private fun kotlinx.serialization.json.JsonObjectBuilder.putBaseInfo() =
        putJsonObject("base_info") { put("channel_version", CHANNEL_VERSION) }

    // Each request has a new X-WECHAT-UIN. It takes a random int as an unsigned 32-bit decimal, so
    // -1 becomes "4294967295", and sends that text in base64.
    private fun post(account: WechatAccount, path: String, body: JsonObject): Request =
        Request.Builder()
            .url("${baseUrl().trimEnd('/')}/$path")
            .header("AuthorizationType", "ilink_bot_token")
            .header("Authorization", "Bearer ${account.token}")
            .header("X-WECHAT-UIN", Base64.getEncoder().encodeToString(
                (random.nextInt().toLong() and 0xFFFFFFFFL).toString().toByteArray()))
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

    // This is the blocking path used by sendItem and uploadImage. use closes the response even
    // when read throws.
    private fun execute(request: Request): JsonObject = http.newCall(request).execute().use(::read)

    private fun read(response: Response): JsonObject {
        // The HTTP status is checked before the body is read, and the status becomes the
        // exception's code.
        if (!response.isSuccessful) throw WechatApiException(response.code, "HTTP ${response.code}")
        val text = response.body?.string() ?: throw IOException("empty reply")
        // A body that is not a JSON object, an array for example, throws with code -1.
        val root = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: throw WechatApiException(-1, "not JSON")
        // ret is checked first, and errcode only when ret is absent or zero. For example,
        // {"ret":0,"errcode":7} throws 7 and {"ret":3,"errcode":7} throws 3.
        val code = int(root, "ret")?.takeIf { it != 0 } ?: int(root, "errcode")?.takeIf { it != 0 }
        if (code != null) throw WechatApiException(code, str(root, "errmsg").orEmpty())
        return root
    }

    private fun message(o: JsonObject): WechatMessage {
        val items = (o["item_list"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // The text comes from text items and from voice items' text field. Items of any other
        // type, and items without text, add nothing.
        val text = items.mapNotNull { item ->
            when (int(item, "type")) {
                TEXT -> (item["text_item"] as? JsonObject)?.let { str(it, "text") }
                VOICE -> (item["voice_item"] as? JsonObject)?.let { str(it, "text") }
                else -> null
            }
        }
        val images = items.filter { int(it, "type") == IMAGE }.mapNotNull { item ->
            val image = item["image_item"] as? JsonObject ?: return@mapNotNull null
            val media = image["media"] as? JsonObject ?: return@mapNotNull null
            val param = str(media, "encrypt_query_param") ?: return@mapNotNull null
            // A hex aeskey on image_item is preferred, with media.aes_key in base64 used after it.
            // If neither decodes, the key is null and downloadImage skips decryption.
            WechatImage(param, str(image, "aeskey")?.let(::unhex) ?: str(media, "aes_key")?.let(::aesKeyOf))
        }
        // Any of the id, sender and context token can be null when the message lacks it.
        return WechatMessage(str(o, "message_id"), str(o, "from_user_id"), str(o, "context_token"), text, images)
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://ilinkai.weixin.qq.com"
        const val DEFAULT_CDN_URL = "https://novac2c.cdn.weixin.qq.com/c2c"
        private const val CHANNEL_VERSION = "1.0.0"
        private const val TEXT = 1
        private const val IMAGE = 2
        private const val VOICE = 3
        private const val BOT_MESSAGE = 2
        private const val FINISHED = 2
        /**
         * One shared SecureRandom supplies the AES keys, filekeys and header values.
         */
        private val random = SecureRandom()

        /** Long polls are held open by the server for about half a minute. */
        fun defaultClient(): OkHttpClient = NetProxy.shared.client(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS),
        )

        /**
         * A missing key, a non-primitive value or a JSON null gives null.
         */
        private fun str(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
        /**
         * A value that is not an integer, such as "abc", gives null.
         */
        private fun int(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.intOrNull

        /**
         * A 16-byte key here means AES-128, and PKCS5 padding matches the ciphertext sizes
         * computed in uploadImage.
         */
        private fun aes(mode: Int, key: ByteArray): Cipher =
            Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES")) }

        /**
         * Query parameters are form-encoded, so base64's '+', '/' and '=' survive in the URL.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /**
         * Each byte becomes two lower-case hex digits, so the byte -1 gives "ff".
         */
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /**
         * The input must be exactly 32 hex digits, in either case, or the result is null. This is
         * because a 16-byte AES key always has 32 hex digits.
         */
        private fun unhex(s: String): ByteArray? =
            if (s.length != 32 || s.any { Character.digit(it, 16) < 0 }) null
            else ByteArray(16) { ((Character.digit(s[2 * it], 16) shl 4) + Character.digit(s[2 * it + 1], 16)).toByte() }

        /** A base64 key: 16 raw bytes, or the 32-character hex text of them. */
        private fun aesKeyOf(b64: String): ByteArray? {
            // Text that is not valid base64 gives null instead of throwing.
            val raw = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return null
            return when (raw.size) {
                16 -> raw
                // 32 decoded bytes are read as the ASCII hex text of the key, which is the form
                // sendImage itself writes.
                32 -> unhex(String(raw, Charsets.US_ASCII))
                else -> null
            }
        }
    }
}
