/*
 * The user's bookmarks, newest first, one per address, kept in browser/bookmarks.json. A bookmark
 * can be renamed; a blank name falls back to the address.
 */
package com.pelberio.mika.browser

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

@Serializable
data class PageBookmark(val url: String, val title: String, val addedAtMs: Long)

class PageBookmarks(dir: File) {
    private val state = JsonState(File(dir, "bookmarks.json"), ListSerializer(PageBookmark.serializer()), emptyList())
    val entries: StateFlow<List<PageBookmark>> = state.flow

    /** Bookmarks [url]; false when it is already bookmarked. */
    fun add(url: String, title: String): Boolean {
        if (state.value.any { it.url == url }) return false
        state.update { listOf(PageBookmark(url, title.ifBlank { url }, System.currentTimeMillis())) + it }
        return true
    }

    fun remove(url: String) = state.update { list -> list.filter { it.url != url } }

    fun rename(url: String, title: String) = state.update { list ->
        list.map { if (it.url == url) it.copy(title = title.trim().ifBlank { url }) else it }
    }
}
