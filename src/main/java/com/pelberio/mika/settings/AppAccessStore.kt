/*
 * Keeps each app's own access rule in a JSON file: apps Mika must not operate, and apps whose
 * screen may be shared with the model. The rules are published as an AppAccessState; a file that
 * cannot be read makes the state unavailable, so nothing is shared until it is fixed.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.access.AppAccessState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class AppAccessStore(private val file: File) {
    @Serializable
    private data class Rules(
        val blocked: Set<String> = emptySet(),
        val shareable: Set<String> = emptySet(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private var rules: Rules? = read()

    private val _state = MutableStateFlow(stateOf(rules))
    val state: StateFlow<AppAccessState> = _state.asStateFlow()

    fun current(): AppAccessState = _state.value

    /** Forbids or allows Mika to operate [pkg]. */
    fun setBlocked(pkg: String, blocked: Boolean) =
        update { if (blocked) it.copy(blocked = it.blocked + pkg) else it.copy(blocked = it.blocked - pkg) }

    /** Allows or withdraws sharing [pkg]'s screen with the model. */
    fun setShareable(pkg: String, shareable: Boolean) =
        update { if (shareable) it.copy(shareable = it.shareable + pkg) else it.copy(shareable = it.shareable - pkg) }

    /** Writes the changed rules, then publishes them; an unreadable file is never overwritten. */
    @Synchronized
    private fun update(change: (Rules) -> Rules) {
        val next = change(checkNotNull(rules) { "App access rules are unreadable" })
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Rules.serializer(), next))
        check(tmp.renameTo(file)) { "Cannot save app access rules" }
        rules = next
        _state.value = stateOf(next)
    }

    private fun read(): Rules? =
        if (!file.exists()) Rules()
        else runCatching { json.decodeFromString(Rules.serializer(), file.readText()) }.getOrNull()

    private fun stateOf(r: Rules?): AppAccessState =
        AppAccessState(available = r != null, blocked = r?.blocked.orEmpty(), shareable = r?.shareable.orEmpty())
}
