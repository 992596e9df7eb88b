/*
 * JSON reply from the bind confirmation; the hub URL may be absent and companion mode defaults to
 * true.
 */
package com.pelberio.mika.companion

import kotlinx.serialization.Serializable

@Serializable
internal data class BindResponse(
    val device_id: String,
    val tunnel_secret: String,
    val hub_wss_url: String? = null,
    val companion_mode: Boolean = true,
)
