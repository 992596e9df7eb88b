/*
 * `search` picks the keyless GET or the keyed POST depending on whether a usable key was given,
 * clamps the count, and hands the request to `SearchHttp.call` with no `special` hook. Every
 * non-2xx status, oversize body or non-JSON reply is therefore handled by the shared mapping.
 * `parse` reads `results.web`, keeps at most the clamped count of entries, and turns each object
 * into a hit through the `SearchHttp` helpers.
 */
package com.pelberio.mika.core.search

import com.pelberio.mika.core.net.NetProxy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** You.com search. Two endpoints share one response shape and differ in auth.
 *
 *  - Keyless ([KEYLESS_URL]): a GET per query.
 *  - Keyed ([KEYED_URL]): a POST keyed by `X-API-Key`.
 *
 *  The URLs are parameters; the defaults are the constants. */
class YouSearch(
    apiKey: String? = null,
    private val client: OkHttpClient = NetProxy.shared.client(),
    private val keylessUrl: HttpUrl = KEYLESS_URL.toHttpUrl(),
    private val keyedUrl: HttpUrl = KEYED_URL.toHttpUrl(),
) : WebSearch {
    /**
     * A null, empty or whitespace-only key becomes null, which selects the keyless GET.
     */
    private val key: String? = apiKey?.trim()?.takeIf { it.isNotEmpty() }

    override suspend fun search(query: String, count: Int): WebSearchResult {
        // For example, 0 becomes 1 and 25 becomes 10; the same value goes into the request and the
        // parser's cap.
        val n = count.coerceIn(1, 10)
        val request = if (key == null) {
            Request.Builder()
                .url(
                    keylessUrl.newBuilder()
                        .addQueryParameter("query", query)
                        .addQueryParameter("count", n.toString())
                        .build(),
                )
                .get()
        } else {
            Request.Builder()
                .url(keyedUrl)
                .header("X-API-Key", key)
                .post(
                    SearchHttp.json(
                        buildJsonObject {
                            put("query", query)
                            put("count", n)
                        },
                    ),
                )
        }.build()

        // `n` is passed on so the hit list is capped even if the service returns more entries than
        // asked for.
        return SearchHttp.call(client, request) { root -> parse(root, n) }
    }

    private fun parse(root: JsonObject, count: Int): WebSearchResult {
        val results = root["results"] as? JsonObject
            ?: return WebSearchResult.Failure(
                "invalid_response",
                "The search service response has no results object.",
            )
        val web = results["web"]
        // A missing or null `web` is an empty success, while a missing `results` object is a
        // failure.
        if (web == null || web is JsonNull) return WebSearchResult.Success(emptyList())
        val array = web as? JsonArray
            ?: return WebSearchResult.Failure(
                "invalid_response",
                "The search service response has a results.web that is not an array.",
            )
        // `take` runs before `mapNotNull`, so dropped entries still use up the limit. With count
        // 3, a second entry with a blank URL leaves 2 hits.
        val hits = array.take(count).mapNotNull mapping@{ element ->
            val item = element as? JsonObject ?: return@mapping null
            // JSON null entries are skipped; a number primitive contributes its text.
            val snippets = (item["snippets"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .orEmpty()
            // The description is preferred; the first snippet stands in when it is blank.
            val snippet = SearchHttp.text(item, "description").ifBlank { snippets.firstOrNull().orEmpty() }
            SearchHttp.hit(SearchHttp.text(item, "title"), SearchHttp.text(item, "url"), snippet)
        }
        return WebSearchResult.Success(hits)
    }

    companion object {
        const val KEYLESS_URL = "https://api.you.com/v1/agents/search"
        const val KEYED_URL = "https://ydc-index.io/v1/search"
    }
}
