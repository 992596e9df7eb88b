/*
 * One activated model provider: its name, protocol kind and endpoint, how it was connected (an
 * account sign-in or an API key), the models it listed (null before the first listing), whether a
 * test call succeeded since its key last changed, and its optional daily token budget. The key
 * itself is kept encrypted by ProviderStore, never here.
 */
package com.pelberio.mika.settings

data class Provider(
    val id: String,
    val name: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    /** "openrouter", "xai" or "chatgpt" for account sign-ins; null for an API key. */
    val signIn: String? = null,
    val models: List<ModelOption>? = null,
    val tested: Boolean = false,
    val dailyTokenBudget: Long? = null,
)
