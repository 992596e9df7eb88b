/*
 * The search engines the browser offers: the built-in ones and the user's own, each with a URL
 * template where %s stands for the query. choices publishes the selected engine, the custom ones
 * and all of them; the selection and the custom engines are kept in browser/search.json.
 */
package com.pelberio.mika.browser

import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.Serializable

@Serializable
data class SearchEngine(val id: String, val name: String, val template: String) {
    fun urlFor(query: String): String = template.replace("%s", URLEncoder.encode(query, "UTF-8"))

    /** The query of [url] when it is a search on this engine, else null. */
    fun queryOf(url: String): String? {
        val prefix = template.substringBefore("%s")
        if (!url.startsWith(prefix)) return null
        val raw = url.removePrefix(prefix).substringBefore('&').substringBefore('#')
        return runCatching { java.net.URLDecoder.decode(raw, "UTF-8") }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}

data class SearchEngineChoices(val selected: SearchEngine, val custom: List<SearchEngine>) {
    val all: List<SearchEngine> get() = SearchEngines.BUILT_IN + custom
}

class SearchEngines(dir: File) {
    @Serializable
    private data class Saved(val selected: String = SearchEngines.BUILT_IN.first().id, val custom: List<SearchEngine> = emptyList())

    private val state = JsonState(File(dir, "search.json"), Saved.serializer(), Saved())

    val choices: StateFlow<SearchEngineChoices> = state.flow.map(::choicesOf)
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, choicesOf(state.value))

    fun select(engine: SearchEngine) = state.update { it.copy(selected = engine.id) }

    /** Adds an engine; false when [template] is not an http(s) URL with %s in it. */
    fun addCustom(name: String, template: String): Boolean {
        val t = template.trim()
        if (!(t.startsWith("https://") || t.startsWith("http://")) || "%s" !in t) return false
        val engine = SearchEngine(UUID.randomUUID().toString(), name.trim().ifBlank { t.substringAfter("://").substringBefore('/') }, t)
        state.update { it.copy(custom = it.custom + engine) }
        return true
    }

    fun removeCustom(id: String) = state.update { s ->
        s.copy(custom = s.custom.filter { it.id != id }, selected = if (s.selected == id) BUILT_IN.first().id else s.selected)
    }

    private fun choicesOf(s: Saved): SearchEngineChoices {
        val all = BUILT_IN + s.custom
        return SearchEngineChoices(all.firstOrNull { it.id == s.selected } ?: BUILT_IN.first(), s.custom)
    }

    companion object {
        val BUILT_IN = listOf(
            SearchEngine("bing", "Bing", "https://www.bing.com/search?q=%s"),
            SearchEngine("google", "Google", "https://www.google.com/search?q=%s"),
            SearchEngine("duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q=%s"),
            SearchEngine("baidu", "百度", "https://www.baidu.com/s?wd=%s"),
        )
    }
}
