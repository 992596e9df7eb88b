/*
 * Keeps the relay settings in settings/relay.json: the on and device-access switches and the
 * gateway pairing, whose device token is stored encrypted. config publishes the switches and
 * whether a pairing exists; pairing() decrypts the stored pairing for the relay client.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.remote.RelayPairing
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

class RelaySettings(dir: File, private val cipher: KeyCipher) {
    @Serializable
    private data class Stored(
        val enabled: Boolean = false,
        val deviceAccess: Boolean = false,
        val gateway: String? = null,
        val deviceTokenEncrypted: String? = null,
        val bindUrl: String = com.pelberio.mika.companion.CompanionBindClient.BIND_URL,
    )

    private val file = File(dir, "relay.json")
    private var stored: Stored = JsonFiles.read(file, Stored.serializer()) ?: Stored()

    private val _config = MutableStateFlow(configOf(stored))
    val config: StateFlow<RelayConfig> = _config.asStateFlow()

    @Synchronized
    fun setEnabled(on: Boolean) = store(stored.copy(enabled = on))

    @Synchronized
    fun setDeviceAccess(on: Boolean) = store(stored.copy(deviceAccess = on))

    /** Where bind tokens are confirmed: the companion hub's bind endpoint. */
    fun bindUrl(): String = stored.bindUrl

    @Synchronized
    fun setBindUrl(url: String) = store(stored.copy(bindUrl = url))

    /** Stores a new pairing; the switches keep their values. */
    @Synchronized
    fun save(pairing: RelayPairing) = store(
        stored.copy(
            gateway = pairing.gateway,
            deviceTokenEncrypted = Base64.getEncoder().encodeToString(cipher.encrypt(pairing.deviceToken.toByteArray())),
        )
    )

    /** The stored pairing, or null when there is none or its token cannot be decrypted. */
    fun pairing(): RelayPairing? {
        val s = stored
        val gateway = s.gateway ?: return null
        val token = s.deviceTokenEncrypted ?: return null
        return runCatching {
            RelayPairing(gateway, cipher.decrypt(Base64.getDecoder().decode(token)).toString(Charsets.UTF_8))
        }.getOrNull()
    }

    /** Forgets the pairing and turns the relay off. */
    @Synchronized
    fun clear() = store(Stored(deviceAccess = stored.deviceAccess, bindUrl = stored.bindUrl))

    @Synchronized
    private fun store(next: Stored) {
        JsonFiles.write(file, Stored.serializer(), next)
        stored = next
        _config.value = configOf(next)
    }

    private fun configOf(s: Stored) = RelayConfig(
        enabled = s.enabled,
        deviceAccess = s.deviceAccess,
        paired = s.gateway != null && s.deviceTokenEncrypted != null,
    )
}
