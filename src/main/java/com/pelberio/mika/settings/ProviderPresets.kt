/*
 * The providers Mika knows by address: their display name, protocol kind and default endpoint.
 * forHost matches a base URL against them by host.
 */
package com.pelberio.mika.settings

import java.net.URI

object ProviderPresets {
    data class Preset(val name: String, val kind: ProviderConfig.Kind, val baseUrl: String)

    val all: List<Preset> = listOf(
        Preset("OpenAI", ProviderConfig.Kind.OpenAi, "https://api.openai.com/v1"),
        Preset("OpenRouter", ProviderConfig.Kind.OpenRouter, "https://openrouter.ai/api/v1"),
        Preset("xAI", ProviderConfig.Kind.Xai, "https://api.x.ai/v1"),
        Preset("DeepSeek", ProviderConfig.Kind.DeepSeek, "https://api.deepseek.com/v1"),
        Preset("ChatGPT", ProviderConfig.Kind.ChatGpt, "https://chatgpt.com/backend-api/codex"),
    )

    /** The preset whose endpoint has the same host as [baseUrl], or null. */
    fun forHost(baseUrl: String): Preset? {
        val host = runCatching { URI(baseUrl.trim()).host }.getOrNull()?.lowercase() ?: return null
        return all.firstOrNull { runCatching { URI(it.baseUrl).host }.getOrNull() == host }
    }
}
