/*
 * Holds the web search settings, with a separate credential entry for each provider, and derives
 * the active entry and any blocking problem from the selected provider.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.search.WebSearchProvider

/** 网页搜索的全部设置，各家一份凭证互不影响。 */
data class WebSearchConfig(
    val enabled: Boolean = false,
    val provider: WebSearchProvider = WebSearchProvider.You,
    val entries: Map<WebSearchProvider, WebSearchEntry> = emptyMap(),
) {
    /**
     * A provider with no stored entry gets a fresh default WebSearchEntry, which is not written
     * back into entries.
     */
    val current: WebSearchEntry get() = entries[provider] ?: WebSearchEntry()

    /**
     * 按当前选中的这家判。
     */
    val problem: WebSearchProvider.Problem? get() = when {
        // A missing required key is reported even while search is disabled.
        provider.keyRequired && current.apiKey.isBlank() -> WebSearchProvider.Problem.Key
        // 未启用时不再检查端点。
        else -> if (enabled) provider.problem(current.endpoint, current.apiKey) else null
    }
}
