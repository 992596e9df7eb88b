/*
 * Every web-search client sends its HTTP exchange through these helpers. `call` adds the Accept
 * and User-Agent headers and then works in a fixed order inside the `awaitBody` callback: the
 * client's `special` hook, then the shared status mapping in `failure`, then a bounded read of the
 * body, then JSON parsing, and only then the client's `parse`. An `IOException` that escapes
 * `awaitBody` becomes an "offline" failure. The parsers then use `text` and `hit` to pull trimmed
 * strings out of the JSON and build hits with clipped snippets.
 */
package com.pelberio.mika.core.search

import com.pelberio.mika.core.net.awaitBody
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Shared plumbing of the web-search clients: JSON request bodies, the shared error mapping, a bounded
 *  body reader, and snippet clipping. */
internal object SearchHttp {
    private const val USER_AGENT = "Mika (+https://mika.example)"
    /**
     * This limit counts UTF-16 chars of decoded body text. A body of exactly this many chars is
     * accepted, and one more char fails the whole search.
     */
    private const val MAX_RESPONSE_CHARS = 1_000_000
    /**
     * This limit counts code points, not chars. A clipped snippet gets "…" appended, so it can
     * reach one code point over this limit.
     */
    private const val MAX_SNIPPET_CHARS = 600

    private val JSON_TYPE = "application/json".toMediaType()

    fun json(body: JsonObject): RequestBody = body.toString().toRequestBody(JSON_TYPE)

    /** Sends the request, maps transport/status problems to [WebSearchResult.Failure], and hands the
     *  parsed object to [parse]. [special] lets a client divert a response before the shared mapping;
     *  returning null passes it on. */
    suspend fun call(
        client: OkHttpClient,
        request: Request,
        special: (Response) -> WebSearchResult? = { null },
        parse: (JsonObject) -> WebSearchResult,
    ): WebSearchResult {
        // `header()` replaces any Accept or User-Agent the caller already set, so these two values
        // always win.
        val request = request.newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .build()
        return try {
            client.newCall(request).awaitBody { response ->
                special(response)?.let { return@awaitBody it }
                failure(response)?.let { return@awaitBody it }
                // A missing body reads as empty text, which fails the JSON step below.
                val text = response.body?.charStream()?.use { reader ->
                    buildString {
                        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read =
                                reader.read(buffer, 0, minOf(buffer.size, MAX_RESPONSE_CHARS - length + 1))
                            if (read == -1) break
                            if (length + read > MAX_RESPONSE_CHARS) {
                                return@awaitBody WebSearchResult.Failure(
                                    "invalid_response",
                                    "The search service response is too large.",
                                )
                            }
                            append(buffer, 0, read)
                        }
                    }
                }.orEmpty()
                // The JSON parser reports malformed text with a `SerializationException`, which is
                // an `IllegalArgumentException`. That case and a valid non-object root, such as an
                // array, both map to the same `invalid_response` failure.
                val root = (try { Json.parseToJsonElement(text) } catch (_: IllegalArgumentException) { null }) as? JsonObject
                    ?: return@awaitBody WebSearchResult.Failure(
                        "invalid_response",
                        "The search service did not return a JSON object.",
                    )
                parse(root)
            }
        } catch (_: IOException) {
            WebSearchResult.Failure(
                "offline",
                "The search service could not be reached; check the network and proxy.",
            )
        }
    }

    /** The status codes every client shares. Null for a 2xx response, whose outcome is then decided
     *  by the parser. */
    private fun failure(response: Response): WebSearchResult.Failure? {
        val code = response.code
        // Any 2xx passes through, and every other code, 3xx included, falls into the `when` below.
        if (code in 200..299) return null
        return when (code) {
            401, 403 -> WebSearchResult.Failure(
                "authentication_failed",
                "The search service rejected the configured API key.",
            )
            402 -> WebSearchResult.Failure(
                "quota_exhausted",
                "The search service reports that its quota or credits are exhausted.",
            )
            429 -> WebSearchResult.Failure(
                "rate_limited",
                "The search service is rate limiting requests; retry later or use the browser.",
                retryAfterSeconds = response.header("Retry-After")?.toLongOrNull()?.coerceAtLeast(0),
            )
            else -> WebSearchResult.Failure(
                "service_unavailable",
                "The search service returned HTTP ${response.code}.",
            )
        }
    }

    /** The trimmed content of the primitive [name] in [o], or an empty string. */
    fun text(o: JsonObject, name: String): String =
        (o[name] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    /** A hit with a blank URL is dropped. */
    fun hit(title: String, url: String, snippet: String): WebSearchHit? {
        // Only the URL is checked; a blank title or snippet still yields a hit.
        if (url.isBlank()) return null
        return WebSearchHit(
            title = title,
            url = url,
            snippet = snippet.trim().clip(),
        )
    }

    /**
     * Counting code points keeps a surrogate pair from being split. For example, 601 code points
     * become the first 600 plus "…", and `offsetByCodePoints` converts that count to a char index
     * for `substring`.
     */
    private fun String.clip(): String = if (codePointCount(0, length) <= MAX_SNIPPET_CHARS) {
        this
    } else {
        substring(0, offsetByCodePoints(0, MAX_SNIPPET_CHARS)) + "…"
    }
}
