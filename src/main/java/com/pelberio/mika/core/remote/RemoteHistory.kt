/*
 * Defines the windowed, read-only queries remote endpoints use to page through conversations,
 * their turns, run timelines and span bodies.
 */
package com.pelberio.mika.core.remote

import java.io.IOException
import kotlinx.serialization.json.JsonObject

/**
 * Read-only view of the phone's conversation store for remote endpoints.
 */
interface RemoteHistory {
    /** Whether conversation history is available on this host at all. */
    val enabled: Boolean
    /**
     * Returns the conversation list as a page starting at `offset` with at most `limit` entries.
     */
    fun conversations(offset: Int, limit: Int): JsonObject

    /** A window of one conversation's turns. */
    fun turns(conversation: String, offset: Int, limit: Int): JsonObject?

    /** A window of one run's timeline within a conversation. */
    @Throws(IOException::class)
    fun run(conversation: String, runId: String, offset: Int, limit: Int): JsonObject?

    /** A window of the body of one span within a run. */
    fun body(conversation: String, runId: String, spanId: String, offset: Int, limit: Int): JsonObject?
}
