/*
 * Stores web search settings in a private SharedPreferences file, keeping one endpoint and one
 * Base64-encoded encrypted key per provider under keys suffixed with the provider's wire name. get
 * reads them back and converts settings saved under the older single endpoint and key when no
 * provider is stored. set validates a config, writes it and drops those older keys, so the
 * conversion happens at most until the first save. service builds the engine from a fresh get,
 * only while search is enabled and the config reports no problem.
 */
package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.core.search.ExaSearch
import com.pelberio.mika.core.search.JinaSearch
import com.pelberio.mika.core.search.KeirolabsSearch
import com.pelberio.mika.core.search.SearxngSearch
import com.pelberio.mika.core.search.WebSearch
import com.pelberio.mika.core.search.WebSearchProvider
import com.pelberio.mika.core.search.YouSearch
import java.util.Base64

/**
 * The web search settings: whether search is on, the chosen provider, each provider's endpoint
 * and encrypted API key, and the engine they configure.
 */
class WebSearchSettings internal constructor(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher = KeystoreKeyCipher("mika-web-search-key"),
) {
    fun get(): WebSearchConfig {
        // Every provider gets an entry; one without takesKey gets an empty key, and nothing is read
        // for it.
        val entries = WebSearchProvider.entries.associateWith { provider ->
            WebSearchEntry(
                endpoint = prefs.getString(endpointKey(provider), null) ?: "",
                apiKey = if (provider.takesKey) decrypt(prefs.getString(apiKeyKey(provider), null)) else "",
            )
        }
        val enabled = prefs.getBoolean(ENABLED, false)
        // A stored provider wins; the legacy keys are only consulted when PROVIDER is absent or of
        // returns null for it.
        val chosen = WebSearchProvider.of(prefs.getString(PROVIDER, null))
        if (chosen != null) return WebSearchConfig(enabled, chosen, entries)

        // Older settings kept a single endpoint and key; an endpoint naming an official service
        // converts to that provider, with the old key.
        val legacy = prefs.getString(LEGACY_ENDPOINT, null) ?: ""
        legacyOfficial(legacy)?.let { provider ->
            val key = decrypt(prefs.getString(LEGACY_API_KEY, null))
            // The old key replaces only that provider's entry, with the endpoint left at
            // WebSearchEntry's default; the other providers keep what was read.
            return WebSearchConfig(enabled, provider, entries + (provider to WebSearchEntry(apiKey = key)))
        }
        // Any other legacy address must not switch search on.
        return WebSearchConfig(
            enabled = enabled && legacy.isBlank(),
            provider = WebSearchProvider.You,
            entries = entries,
        )
    }

    /**
     * Serializes saves on this instance so their commits happen one after another.
     */
    @Synchronized
    fun set(config: WebSearchConfig) {
        // An invalid config throws IllegalArgumentException before anything is written.
        require(config.problem == null) { "Invalid web search configuration: ${config.problem}" }
        // Removing the legacy keys here means a later get always finds PROVIDER and never converts
        // again.
        val editor = prefs.edit()
            .putBoolean(ENABLED, config.enabled)
            .putString(PROVIDER, config.provider.wire)
            .remove(LEGACY_ENDPOINT)
            .remove(LEGACY_API_KEY)
        // Only providers present in config.entries are written; stored values for any others stay
        // as they were.
        for ((provider, slot) in config.entries) {
            editor.putString(endpointKey(provider), slot.endpoint.trim())
            if (provider.takesKey) {
                val key = slot.apiKey.trim()
                // A blank key deletes the stored value, which get then reads back as an empty key
                // through decrypt(null).
                if (key.isEmpty()) editor.remove(apiKeyKey(provider))
                else editor.putString(apiKeyKey(provider), Base64.getEncoder().encodeToString(cipher.encrypt(key.toByteArray())))
            }
        }
        // commit writes synchronously and returns false on failure, which becomes an
        // IllegalStateException.
        check(editor.commit()) { "Cannot save web search settings" }
    }

    /**
     * The engine to hand out, or null while it is off or its fields do not check out.
     */
    fun service(): WebSearch? {
        // Reads the preferences on every call, so a change made through set shows up on the next
        // call.
        val config = get()
        if (!config.enabled || config.problem != null) return null
        val slot = config.current
        return when (config.provider) {
            // A set endpoint moves a service's constant host (a self-hosted or test server).
            WebSearchProvider.You -> YouSearch(apiKey = slot.apiKey, keylessUrl = WebSearch.at(YouSearch.KEYLESS_URL, slot.endpoint),
                keyedUrl = WebSearch.at(YouSearch.KEYED_URL, slot.endpoint))
            WebSearchProvider.Jina -> JinaSearch(apiKey = slot.apiKey, url = WebSearch.at(JinaSearch.URL, slot.endpoint))
            WebSearchProvider.Exa -> ExaSearch(apiKey = slot.apiKey, url = WebSearch.at(ExaSearch.URL, slot.endpoint))
            WebSearchProvider.Keirolabs -> KeirolabsSearch(apiKey = slot.apiKey, url = WebSearch.at(KeirolabsSearch.URL, slot.endpoint))
            // Throws IllegalStateException if parseEndpoint returns null for the stored endpoint.
            WebSearchProvider.SearXNG -> SearxngSearch(baseUrl = checkNotNull(WebSearch.parseEndpoint(slot.endpoint)))
        }
    }

    /** Whichever provider `s.jina.ai` or `api.exa.ai` names, for legacy settings. */
    private fun legacyOfficial(endpoint: String): WebSearchProvider? = when (WebSearch.parseEndpoint(endpoint)?.host) {
        "s.jina.ai" -> WebSearchProvider.Jina
        "api.exa.ai" -> WebSearchProvider.Exa
        else -> null
    }

    /**
     * A missing value, malformed Base64 or a value the cipher rejects all yield an empty key, so
     * get never throws over a bad stored key.
     */
    private fun decrypt(encoded: String?): String {
        if (encoded == null) return ""
        return runCatching { cipher.decrypt(Base64.getDecoder().decode(encoded)).toString(Charsets.UTF_8) }
            .getOrDefault("")
    }

    companion object {
        private const val PREFS = "web_search"
        private const val ENABLED = "enabled"
        private const val PROVIDER = "provider"
        private const val LEGACY_ENDPOINT = "endpoint"
        private const val LEGACY_API_KEY = "api_key_encrypted"

        /**
         * For a wire name w the keys are endpoint_w and api_key_encrypted_w, which keeps them
         * apart from the unsuffixed legacy keys.
         */
        private fun endpointKey(provider: WebSearchProvider) = "endpoint_${provider.wire}"
        private fun apiKeyKey(provider: WebSearchProvider) = "api_key_encrypted_${provider.wire}"

        fun get(context: Context): WebSearchSettings =
            WebSearchSettings(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
