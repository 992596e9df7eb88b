/*
 * The web-search engine seen by the agent's web_search tool and the settings page: one suspend
 * search call that answers with hits or a typed failure, plus the shared check of a configured
 * endpoint address.
 */
package com.pelberio.mika.core.search

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A web-search backend. */
interface WebSearch {
    /** Up to [count] hits for [query]; transport and service problems come back as a failure. */
    suspend fun search(query: String, count: Int): WebSearchResult

    companion object {
        /** The endpoint as an http(s) URL, or null when it is blank or does not parse. */
        fun parseEndpoint(endpoint: String): HttpUrl? =
            endpoint.trim().takeIf { it.isNotEmpty() }?.toHttpUrlOrNull()

        /** The service address [url], its scheme, host and port replaced by [endpoint]'s when that parses. */
        fun at(url: String, endpoint: String): HttpUrl = url.toHttpUrl().let { u ->
            parseEndpoint(endpoint)?.let { e -> u.newBuilder().scheme(e.scheme).host(e.host).port(e.port).build() } ?: u
        }
    }
}
