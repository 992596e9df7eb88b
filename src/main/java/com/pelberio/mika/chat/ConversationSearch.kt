/*
 * Searches conversations for a query: quick title matches, and a full pass that also reads each
 * conversation's turns and keeps a snippet around the first match.
 */
package com.pelberio.mika.chat

/** A conversation that matched, with the text around the match when it was not the title. */
data class SearchHit(
    val conversation: ConversationSummary,
    val snippet: String? = null,
)

/** Full search hits; [truncated] when more conversations matched than were kept. */
data class SearchResult(
    val hits: List<SearchHit>,
    val truncated: Boolean,
)

class ConversationSearch(private val store: ConversationStore) {

    fun titleMatches(query: String, candidates: List<ConversationSummary>): List<SearchHit> =
        candidates.filter { it.title.contains(query, ignoreCase = true) }.map { SearchHit(it) }

    /** Reads turns from disk; call it off the main thread. */
    fun search(query: String, candidates: List<ConversationSummary>, limit: Int = MAX_HITS): SearchResult {
        val hits = candidates.mapNotNull { c ->
            if (c.title.contains(query, ignoreCase = true)) return@mapNotNull SearchHit(c)
            val text = runCatching { store.turns(c.id) }.getOrDefault(emptyList())
                .flatMap { listOf(it.userText, it.outcome) + it.steers + it.finishedReplies }
                .firstOrNull { it.contains(query, ignoreCase = true) } ?: return@mapNotNull null
            SearchHit(c, snippet(text, query))
        }
        return SearchResult(hits.take(limit), hits.size > limit)
    }

    private fun snippet(text: String, query: String): String {
        val at = text.indexOf(query, ignoreCase = true).coerceAtLeast(0)
        val start = (at - 30).coerceAtLeast(0)
        val end = (at + query.length + 60).coerceAtMost(text.length)
        return (if (start > 0) "…" else "") + text.substring(start, end).replace('\n', ' ') +
            (if (end < text.length) "…" else "")
    }

    private companion object {
        const val MAX_HITS = 50
    }
}
