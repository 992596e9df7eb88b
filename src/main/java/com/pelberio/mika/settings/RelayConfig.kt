/*
 * The relay switches as the screens show them: whether the relay is on, whether remote requests
 * may reach device tools, and whether a gateway pairing is stored.
 */
package com.pelberio.mika.settings

data class RelayConfig(
    val enabled: Boolean = false,
    val deviceAccess: Boolean = false,
    val paired: Boolean = false,
)
