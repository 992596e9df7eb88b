/*
 * Serves the phone commands that a sandbox script sends through the `mika` client while it runs:
 * one request in, one answer out, both JSON.
 */
package com.pelberio.mika.core.cap.sandbox

import kotlinx.serialization.json.JsonObject

fun interface PhoneCommandHandler {
    /** Handles one phone [request] from the sandbox and returns its answer. */
    suspend fun phonePhase(request: JsonObject): JsonObject
}
