/*
 * Persists the action-approval setting in a small JSON file: whether Mika works autonomously
 * (irreversible steps run without asking) or asks first. The value is published as a StateFlow so
 * the settings page and running tasks see changes at once.
 */
package com.pelberio.mika.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class ApprovalStore(private val file: File) {
    @Serializable
    private data class Stored(val autonomous: Boolean = false)

    private val json = Json { ignoreUnknownKeys = true }

    // A missing or unreadable file means the safe default: ask before irreversible steps.
    private val _autonomous = MutableStateFlow(
        runCatching { json.decodeFromString(Stored.serializer(), file.readText()).autonomous }.getOrDefault(false)
    )
    val autonomous: StateFlow<Boolean> = _autonomous.asStateFlow()

    @Synchronized
    fun setAutonomous(on: Boolean) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Stored.serializer(), Stored(on)))
        check(tmp.renameTo(file)) { "Cannot save approval settings" }
        _autonomous.value = on
    }
}
