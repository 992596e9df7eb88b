/*
 * Turns each web search provider into the text the UI shows for it: a display name, a localized
 * note, labels for key and endpoint fields, problem messages, a page for getting a key, and a
 * one-line summary. Every member is a stateless lookup. Localized text goes through tr, and
 * problem and value reuse name so each provider is labelled the same way everywhere.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.search.WebSearchProvider
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.WebSearchConfig

object WebSearchCopy {
    const val ENDPOINT_PLACEHOLDER = "https://searx.example.org"

    fun name(p: WebSearchProvider) = when (p) {
        WebSearchProvider.You -> "You.com"
        WebSearchProvider.Jina -> "Jina"
        WebSearchProvider.Exa -> "Exa"
        WebSearchProvider.Keirolabs -> "Keirolabs"
        WebSearchProvider.SearXNG -> "SearXNG"
    }

    fun note(p: WebSearchProvider) = when (p) {
        WebSearchProvider.You -> tr(R.string.web_search_note_you)
        WebSearchProvider.Jina -> tr(R.string.web_search_note_jina)
        WebSearchProvider.Exa -> tr(R.string.web_search_note_exa)
        WebSearchProvider.Keirolabs -> tr(R.string.web_search_note_keirolabs)
        WebSearchProvider.SearXNG -> tr(R.string.web_search_note_searxng)
    }

    /**
     * Providers whose keyRequired is true get the "required" variant of the key label.
     */
    fun keyLabel(p: WebSearchProvider) =
        tr(if (p.keyRequired) R.string.web_search_api_key_required else R.string.web_search_api_key)

    fun endpointLabel() = tr(R.string.web_search_searxng_url)

    fun problem(p: WebSearchProvider, why: WebSearchProvider.Problem) =
        when (why) {
            WebSearchProvider.Problem.Endpoint -> tr(R.string.web_search_invalid_endpoint)
            // The provider's display name fills the message, so a missing key for Exa names "Exa".
            WebSearchProvider.Problem.Key -> tr(R.string.web_search_missing_key, name(p))
        }

    fun keyPage(p: WebSearchProvider) = when (p) {
        WebSearchProvider.You -> "https://you.com/platform/api-keys"
        WebSearchProvider.Jina -> "https://jina.ai/?sui=apikey"
        WebSearchProvider.Exa -> "https://dashboard.exa.ai/api-keys"
        WebSearchProvider.Keirolabs -> "https://platform.keirolabs.cloud/dashboard/keys"
        else -> null
    }

    /**
     * When search is disabled the off label is shown whatever provider is stored.
     */
    fun value(config: WebSearchConfig) = if (config.enabled) name(config.provider) else tr(R.string.state_off)
}
