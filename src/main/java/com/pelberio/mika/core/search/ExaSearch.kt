/*
 * `search` POSTs the query to Exa's search endpoint with the key in `x-api-key`, asking for the
 * clamped number of results and a short text extract of each. `parse` reads `results` and builds
 * hits from `title`, `url` and the first highlight, falling back to the text extract.
 */
package com.pelberio.mika.core.search

import com.pelberio.mika.core.net.NetProxy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Exa search; the key is required. */
class ExaSearch(
    apiKey: String,
    private val client: OkHttpClient = NetProxy.shared.client(),
    private val url: HttpUrl = URL.toHttpUrl(),
) : WebSearch {
    private val key = apiKey.trim()

    override suspend fun search(query: String, count: Int): WebSearchResult {
        val n = count.coerceIn(1, 10)
        val request = Request.Builder()
            .url(url)
            .header("x-api-key", key)
            .post(
                SearchHttp.json(
                    buildJsonObject {
                        put("query", query)
                        put("numResults", n)
                        putJsonObject("contents") {
                            putJsonObject("text") { put("maxCharacters", 1000) }
                            put("highlights", true)
                        }
                    },
                ),
            )
            .build()
        return SearchHttp.call(client, request) { root -> parse(root, n) }
    }

    private fun parse(root: JsonObject, count: Int): WebSearchResult {
        val results = root["results"] as? JsonArray
            ?: return WebSearchResult.Failure(
                "invalid_response",
                "The search service response has no results array.",
            )
        val hits = results.take(count).mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val highlight = (item["highlights"] as? JsonArray)
                ?.firstNotNullOfOrNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
            val snippet = highlight ?: SearchHttp.text(item, "text")
            SearchHttp.hit(SearchHttp.text(item, "title"), SearchHttp.text(item, "url"), snippet)
        }
        return WebSearchResult.Success(hits)
    }

    companion object {
        const val URL = "https://api.exa.ai/search"
    }
}
