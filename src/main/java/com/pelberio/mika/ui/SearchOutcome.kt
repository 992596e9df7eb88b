/*
 * What the chat drawer's search shows: the query, its hits, whether the full search still runs,
 * and whether hits were cut off.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationSearch
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.SearchHit
import com.pelberio.mika.chat.SearchResult

data class SearchOutcome(
    val query: String,
    val hits: List<SearchHit>,
    val searching: Boolean,
    val truncated: Boolean = false,
)

/** The full search over [candidates]; reads the store, so run it off the main thread. */
internal fun chatSearchResult(engine: ConversationSearch, query: String, candidates: List<ConversationSummary>): SearchResult =
    engine.search(query, candidates)
