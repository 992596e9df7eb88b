/*
 * A model assignment ready to use: which provider serves it (its kind, endpoint and id), which
 * model at that provider, and what the model can do. ProviderStore derives one per activated
 * provider model in use; Kind names the protocol family a provider speaks.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities

data class ProviderConfig(
    /** "providerId/model", stable while the assignment exists. */
    val id: String,
    val providerId: String,
    val providerName: String,
    val kind: Kind,
    val baseUrl: String,
    val model: String,
    val capabilities: Capabilities,
) {
    enum class Kind { OpenAi, OpenRouter, Xai, DeepSeek, ChatGpt, Custom }
}
