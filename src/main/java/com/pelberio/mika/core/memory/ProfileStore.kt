/*
 * The user's profile: short key/value entries kept in one JSON file. snapshot reads the file as
 * it is now; a missing file is an empty profile.
 */
package com.pelberio.mika.core.memory

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One profile line, such as key "city" and value "Hangzhou". */
@Serializable
data class ProfileEntry(
    val key: String,
    val value: String,
    val updatedAt: Long = 0,
)

/** File-backed profile. */
class ProfileStore(private val file: File) {
    fun snapshot(): List<ProfileEntry> =
        if (!file.isFile) emptyList()
        else Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(ProfileEntry.serializer()), file.readText())
}
