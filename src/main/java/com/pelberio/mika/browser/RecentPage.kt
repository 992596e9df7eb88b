/*
 * The browsing history: each page the user opened, newest first, at most 500, one entry per
 * address (opening it again moves it to the top). Kept in browser/recent.json.
 */
package com.pelberio.mika.browser

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

@Serializable
data class RecentPage(val url: String, val title: String, val openedAtMs: Long)

class RecentPages(dir: File) {
    private val state = JsonState(File(dir, "recent.json"), ListSerializer(RecentPage.serializer()), emptyList())
    val entries: StateFlow<List<RecentPage>> = state.flow

    fun add(url: String, title: String) = state.update { list ->
        (listOf(RecentPage(url, title, System.currentTimeMillis())) + list.filter { it.url != url }).take(MAX)
    }

    fun remove(url: String) = state.update { list -> list.filter { it.url != url } }

    fun clear() = state.update { emptyList() }

    private companion object {
        const val MAX = 500
    }
}
