/*
 * The computer-access (MCP) settings kept in settings/mcp.json: whether the network listener is
 * on, its port, whether run history is offered to clients, and the bearer token clients must send.
 * The token is stored encrypted and created on first use; regenerate replaces it, which locks out
 * every client holding the old one.
 */
package com.pelberio.mika.settings

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class McpSettings(dir: File, private val cipher: KeyCipher) {
    @Serializable
    private data class Stored(
        val enabled: Boolean = false,
        val port: Int = DEFAULT_PORT,
        val historyEnabled: Boolean = true,
        val tokenEncrypted: String? = null,
    )

    private val file = File(dir, "mcp.json")
    private var stored: Stored = JsonFiles.read(file, Stored.serializer()) ?: Stored()

    private val _enabled = MutableStateFlow(stored.enabled)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _historyEnabled = MutableStateFlow(stored.historyEnabled)
    val historyEnabled: StateFlow<Boolean> = _historyEnabled.asStateFlow()

    val port: Int get() = stored.port

    fun setEnabled(on: Boolean) {
        save(stored.copy(enabled = on))
        _enabled.value = on
    }

    fun setHistoryEnabled(on: Boolean) {
        save(stored.copy(historyEnabled = on))
        _historyEnabled.value = on
    }

    fun setPort(port: Int) {
        require(port in 1024..65535) { "Port must be between 1024 and 65535" }
        save(stored.copy(port = port))
    }

    /** The current token, created and stored on the first call. */
    @Synchronized
    fun token(): String =
        stored.tokenEncrypted
            ?.let { runCatching { cipher.decrypt(Base64.getDecoder().decode(it)).toString(Charsets.UTF_8) }.getOrNull() }
            ?: regenerate()

    /** Replaces the token with a fresh random one and returns it. */
    @Synchronized
    fun regenerate(): String {
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        save(stored.copy(tokenEncrypted = Base64.getEncoder().encodeToString(cipher.encrypt(token.toByteArray()))))
        return token
    }

    @Synchronized
    private fun save(next: Stored) {
        JsonFiles.write(file, Stored.serializer(), next)
        stored = next
    }

    private companion object {
        const val DEFAULT_PORT = 8765
    }
}
