/*
 * How a configured model is named to the user: the provider's name and the model id.
 */
package com.pelberio.mika.settings

object ProviderConnection {
    fun displayName(config: ProviderConfig): String = "${config.providerName} · ${config.model}"
}
