/*
 * The search backends are listed with the wire strings that identify them and the configuration
 * each one needs. `problem` checks an endpoint and key against those needs, and `of` maps a wire
 * string back to its entry.
 */
package com.pelberio.mika.core.search

/** Identifies a web-search backend by its [wire] value.
 *
 *  - [SearXNG] takes an endpoint and no key.
 *  - [You] takes an optional key.
 *  - [Jina], [Exa] and [Keirolabs] require a key. */
enum class WebSearchProvider(val wire: String) {
    You("you"),
    Jina("jina"),
    Exa("exa"),
    Keirolabs("keirolabs"),
    SearXNG("searxng");

    val needsEndpoint: Boolean get() = this == SearXNG
    /**
     * `You` accepts a key but does not require one, so it is the one entry where `takesKey` is
     * true and `keyRequired` is false.
     */
    val takesKey: Boolean get() = this != SearXNG
    val keyRequired: Boolean get() = this == Jina || this == Exa || this == Keirolabs

    /** A missing detail, in priority order: an endpoint that does not parse, then a required key. */
    fun problem(endpoint: String, apiKey: String): Problem? = when {
        needsEndpoint && WebSearch.parseEndpoint(endpoint) == null -> Problem.Endpoint
        keyRequired && apiKey.isBlank() -> Problem.Key
        else -> null
    }

    /** Which detail is missing. */
    enum class Problem { Endpoint, Key }

    companion object {
        /**
         * The match is exact and case-sensitive; an unknown or null string gives null.
         */
        fun of(wire: String?): WebSearchProvider? = entries.find { it.wire == wire }
    }
}
