/*
 * One web search provider's own settings: the endpoint it is reached at (only for providers that
 * need one) and its API key in plain text, as held in memory.
 */
package com.pelberio.mika.settings

data class WebSearchEntry(
    val endpoint: String = "",
    val apiKey: String = "",
)
