/*
 * The suspend bodies that SettingsScreen's save callbacks launch: mark the vision model's
 * grounding verified, and write the proxy or the web search settings on the IO dispatcher before
 * updating the screen's state and closing the dialog.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.settings.WebSearchSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifiedProviderJob(store: ProviderStore, verified: Boolean) {
    store.setGroundingVerified(ModelRole.Vision, verified)
}

/** A blank entry clears the stored proxy; the holder keeps the text as typed. */
internal suspend fun proxySaveJob(
    v: String,
    proxies: NetProxyStore,
    proxy: MutableState<String?>,
    editingProxy: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { proxies.set(v.ifBlank { null }) }
    proxy.value = v
    editingProxy.value = false
}

internal suspend fun webSearchSaveJob(
    searchSettings: WebSearchSettings,
    config: WebSearchConfig,
    webSearch: MutableState<WebSearchConfig?>,
    editingSearch: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { searchSettings.set(config) }
    webSearch.value = config
    editingSearch.value = false
}
