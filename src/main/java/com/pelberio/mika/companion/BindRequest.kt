/*
 * Serializable bind request carrying a token, with device_label defaulting to "Android".
 */
package com.pelberio.mika.companion

import kotlinx.serialization.Serializable

@Serializable internal data class BindRequest(val bind_token: String, val device_label: String = "Android")
