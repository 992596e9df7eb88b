/*
 * The phone-call operations the agent tools and the MCP call tools drive. Every operation answers
 * with a JSON object describing the outcome and the call state after it; ids and SIMs come from an
 * earlier state() reply.
 */
package com.pelberio.mika.core.calls

import kotlinx.serialization.json.JsonObject

/** 原生电话能力的端口。 */
interface PhoneCallPort {
    suspend fun state(): JsonObject
    suspend fun dial(number: String?, simId: String?, task: PhoneCallTask?): JsonObject
    suspend fun answer(callId: String?): JsonObject
    suspend fun hangup(callId: String?): JsonObject
    /** Stops AI audio and gives the active call back to the handset without hanging up. */
    suspend fun takeover(): JsonObject
}
