/*
 * JSON form of a teach session for its file; unknown fields are ignored when reading.
 */
package com.pelberio.mika.core.teach

import kotlinx.serialization.json.Json

object TeachCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(session: TeachSession): String = json.encodeToString(TeachSession.serializer(), session)

    fun decode(text: String): TeachSession = json.decodeFromString(TeachSession.serializer(), text)
}
