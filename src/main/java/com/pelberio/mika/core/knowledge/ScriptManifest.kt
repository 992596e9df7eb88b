/*
 * The scripts a bundled guide ships, read from its scripts/manifest.json: a JSON array (or an
 * object with a "scripts" array) of entries with a name, a file and a description.
 */
package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/** One runnable script of a guide. */
@Serializable
data class ScriptEntry(
    val name: String,
    val file: String = "",
    val description: String = "",
)

/** Parser for a guide's script manifest. */
object ScriptManifest {
    private val json = Json { ignoreUnknownKeys = true }

    /** The entries of [text]; malformed text yields an empty list. */
    fun parse(text: String): List<ScriptEntry> = runCatching {
        val root = json.parseToJsonElement(text)
        val array = (root as? JsonArray) ?: (root as JsonObject).getValue("scripts").jsonArray
        json.decodeFromJsonElement(ListSerializer(ScriptEntry.serializer()), array)
    }.getOrDefault(emptyList())
}
