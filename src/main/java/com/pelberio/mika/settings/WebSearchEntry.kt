/*
 * One web search provider's own settings: the endpoint it is reached at (SearXNG's base URL; for
 * the other providers an optional server replacing the service's host) and its API key in plain
 * text, as held in memory.
 */
package com.pelberio.mika.settings

data class WebSearchEntry(
    val endpoint: String = "",
    val apiKey: String = "",
)
