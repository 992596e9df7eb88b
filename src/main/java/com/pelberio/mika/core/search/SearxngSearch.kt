/*
 * `search` asks a self-hosted SearXNG instance for JSON results with a GET on its /search path
 * below the configured base URL. A 403 from SearXNG means the instance does not allow the json
 * format, so the `special` hook reports that instead of the shared key-rejected mapping (SearXNG
 * takes no key). `parse` reads `results`, keeps at most the clamped count of entries and builds
 * hits from `title`, `url` and `content`.
 */
package com.pelberio.mika.core.search

import com.pelberio.mika.core.net.NetProxy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** SearXNG search at [baseUrl], without a key. */
class SearxngSearch(
    private val baseUrl: HttpUrl,
    private val client: OkHttpClient = NetProxy.shared.client(),
) : WebSearch {
    override suspend fun search(query: String, count: Int): WebSearchResult {
        val n = count.coerceIn(1, 10)
        val request = Request.Builder()
            .url(
                baseUrl.newBuilder()
                    .addPathSegment("search")
                    .addQueryParameter("q", query)
                    .addQueryParameter("format", "json")
                    .build(),
            )
            .get()
            .build()
        return SearchHttp.call(
            client,
            request,
            special = { response ->
                if (response.code == 403) {
                    WebSearchResult.Failure(
                        "service_unavailable",
                        "The SearXNG instance refuses JSON results; enable the json format in its settings.",
                    )
                } else {
                    null
                }
            },
        ) { root -> parse(root, n) }
    }

    private fun parse(root: JsonObject, count: Int): WebSearchResult {
        val results = root["results"] as? JsonArray
            ?: return WebSearchResult.Failure(
                "invalid_response",
                "The search service response has no results array.",
            )
        val hits = results.take(count).mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            SearchHttp.hit(SearchHttp.text(item, "title"), SearchHttp.text(item, "url"), SearchHttp.text(item, "content"))
        }
        return WebSearchResult.Success(hits)
    }
}
