/*
 * `search` POSTs the query with the key to Keiro Labs' search endpoint, the key also sent as a
 * bearer token. `parse` reads the `search_results` array inside `data` (or a top-level `results`
 * array), keeps at most the clamped count of entries and builds hits from `title`, `url` and
 * `snippet`, falling back to `content`.
 */
package com.pelberio.mika.core.search

import com.pelberio.mika.core.net.NetProxy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Keiro Labs search; the key is required. */
class KeirolabsSearch(
    apiKey: String,
    private val client: OkHttpClient = NetProxy.shared.client(),
    private val url: HttpUrl = URL.toHttpUrl(),
) : WebSearch {
    private val key = apiKey.trim()

    override suspend fun search(query: String, count: Int): WebSearchResult {
        val n = count.coerceIn(1, 10)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $key")
            .post(
                SearchHttp.json(
                    buildJsonObject {
                        put("apiKey", key)
                        put("query", query)
                    },
                ),
            )
            .build()
        return SearchHttp.call(client, request) { root -> parse(root, n) }
    }

    private fun parse(root: JsonObject, count: Int): WebSearchResult {
        val results = ((root["data"] as? JsonObject)?.get("search_results") ?: root["results"]) as? JsonArray
            ?: return WebSearchResult.Failure(
                "invalid_response",
                "The search service response has no results array.",
            )
        val hits = results.take(count).mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val snippet = SearchHttp.text(item, "snippet").ifEmpty { SearchHttp.text(item, "content") }
            SearchHttp.hit(SearchHttp.text(item, "title"), SearchHttp.text(item, "url"), snippet)
        }
        return WebSearchResult.Success(hits)
    }

    companion object {
        const val URL = "https://kierolabs.space/api/search"
    }
}
