/*
 * Reads and writes the small JSON settings files: a read that fails yields null, and a write goes
 * through a temporary file that is renamed over the old one, so a crash never leaves half a file.
 */
package com.pelberio.mika.settings

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal object JsonFiles {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun <T> read(file: File, serializer: KSerializer<T>): T? =
        runCatching { json.decodeFromString(serializer, file.readText()) }.getOrNull()

    fun <T> write(file: File, serializer: KSerializer<T>, value: T) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, value))
        check(tmp.renameTo(file)) { "Cannot save ${file.name}" }
    }
}
