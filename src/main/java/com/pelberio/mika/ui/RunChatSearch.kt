/*
 * Runs a two-phase chat search: it first publishes quick title matches flagged as still searching,
 * then, after a short pause, replaces them with full results computed off the main thread.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.chat.ConversationSearch
import com.pelberio.mika.chat.ConversationSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Searches the candidates for the trimmed query and publishes the outcome. */
internal suspend fun runChatSearch(
    engine: ConversationSearch?,
    open: Boolean,
    candidates: List<ConversationSummary>,
    queryState: MutableState<String>,
    outcomeState: MutableState<SearchOutcome?>,
) {
    // Trimming makes a query of only spaces count as empty, so it clears the outcome like any
    // other unusable input.
    val q = queryState.value.trim()
    if (engine == null || !open || q.isEmpty() || candidates.isEmpty()) {
        outcomeState.value = null
        return
    }
    // Title hits show first while the full search is still pending.
    outcomeState.value = SearchOutcome(q, engine.titleMatches(q, candidates), searching = true)
    // Debounce before running the full search.
    delay(180)
    // If the coroutine is cancelled during the delay, neither the full search nor its write
    // happens.
    val result = withContext(Dispatchers.IO) {
        chatSearchResult(engine, q, candidates)
    }
    // The outcome carries the trimmed query captured at the start, not whatever the state holds
    // now.
    outcomeState.value = SearchOutcome(q, result.hits, searching = false, result.truncated)
}
