/*
 * The USB side of computer access. Turning it on is remembered only for the current boot: the
 * boot id is stored with the switch, so after a restart USB access is off again until the user
 * re-enables it. While the listener runs, publish writes a descriptor file (the port and boot id)
 * into the app's external files, where the helper script run over adb finds it; unpublish deletes
 * it. Each change of the switch is reported through onEnabledChange.
 */
package com.pelberio.mika.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

class McpUsbSettings(
    dir: File,
    private val bootId: () -> String,
    private val descriptorFile: () -> File?,
    private val onEnabledChange: (Boolean) -> Unit = {},
) {
    @Serializable
    private data class Stored(val enabledBoot: String? = null)

    @Serializable
    private data class Descriptor(val port: Int, val boot: String)

    private val file = File(dir, "mcp-usb-state.json")

    private val _enabled = MutableStateFlow(JsonFiles.read(file, Stored.serializer())?.enabledBoot == bootId())
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    @Synchronized
    fun enable() = set(bootId())

    @Synchronized
    fun disable() = set(null)

    private fun set(boot: String?) {
        JsonFiles.write(file, Stored.serializer(), Stored(boot))
        val on = boot != null
        if (_enabled.value != on) {
            _enabled.value = on
            onEnabledChange(on)
        }
    }

    /** Writes the descriptor for a listener on [port]; throws when no external storage exists. */
    fun publish(port: Int) {
        val target = checkNotNull(descriptorFile()) { "No external files directory" }
        JsonFiles.write(target, Descriptor.serializer(), Descriptor(port, bootId()))
    }

    fun unpublish() {
        descriptorFile()?.delete()
    }

    /** The descriptor as currently published, or null when USB access is not published. */
    fun connectionInfo(): String? = descriptorFile()?.takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }
}
