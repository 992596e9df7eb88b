/*
 * What a web search answers: the hits it found, or a failure with a stable code, a message for the
 * agent and, when the service said so, how long to wait before retrying. WebSearchHit is one
 * result entry.
 */
package com.pelberio.mika.core.search

/** The outcome of one [WebSearch.search]. */
sealed interface WebSearchResult {
    data class Success(val hits: List<WebSearchHit>) : WebSearchResult

    data class Failure(
        val code: String,
        val message: String,
        val retryAfterSeconds: Long? = null,
    ) : WebSearchResult
}

/** One search result; the snippet is already clipped. */
data class WebSearchHit(
    val title: String,
    val url: String,
    val snippet: String,
)
