/*
 * `search` sends one GET to Jina's search endpoint with the query in `q`, the key as a bearer
 * token and `X-Respond-With: no-content` so only titles, URLs and descriptions come back. `parse`
 * reads the `data` array, keeps at most the clamped count of entries and builds hits from
 * `title`, `url` and `description`.
 */
package com.pelberio.mika.core.search

import com.pelberio.mika.core.net.NetProxy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Jina search; the key is required. */
class JinaSearch(
    apiKey: String,
    private val client: OkHttpClient = NetProxy.shared.client(),
    private val url: HttpUrl = URL.toHttpUrl(),
) : WebSearch {
    private val key = apiKey.trim()

    override suspend fun search(query: String, count: Int): WebSearchResult {
        val n = count.coerceIn(1, 10)
        val request = Request.Builder()
            .url(url.newBuilder().addQueryParameter("q", query).build())
            .header("Authorization", "Bearer $key")
            .header("X-Respond-With", "no-content")
            .get()
            .build()
        return SearchHttp.call(client, request) { root -> parse(root, n) }
    }

    private fun parse(root: JsonObject, count: Int): WebSearchResult {
        val data = root["data"]
        // A missing or null `data` is an empty success.
        if (data == null || data is JsonNull) return WebSearchResult.Success(emptyList())
        val array = data as? JsonArray
            ?: return WebSearchResult.Failure(
                "invalid_response",
                "The search service response has a data that is not an array.",
            )
        val hits = array.take(count).mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            SearchHttp.hit(SearchHttp.text(item, "title"), SearchHttp.text(item, "url"), SearchHttp.text(item, "description"))
        }
        return WebSearchResult.Success(hits)
    }

    companion object {
        const val URL = "https://s.jina.ai/"
    }
}
