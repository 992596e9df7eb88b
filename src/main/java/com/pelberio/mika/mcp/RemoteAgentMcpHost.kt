/*
 * Caches one remote-agent MCP tool catalog per owner, opening a phone session on first request and
 * remembering failures so later requests get a catalog that refuses every call. Three maps hold
 * per-owner state (open catalogs, failure reasons, last guard code after a rotation), and one
 * status flow carries the most recent change for any owner. catalog opens sessions, resetSession
 * and rotateAfterGuardStop close them under the same lock, and snapshot reads the maps in priority
 * order. A broken owner is never reopened until resetSession clears its reason.
 */
package com.pelberio.mika.mcp

import android.util.Log

import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.mcp.McpSessionCatalog
import com.pelberio.mika.core.mcp.McpTaskTools
import com.pelberio.mika.core.mcp.McpToolCatalog
import com.pelberio.mika.settings.FeatureFlags

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Owns remote-agent MCP sessions keyed by owner.
 *
 * Opened sessions are cached per owner; a failed open is remembered and served as an
 * [UnavailableCatalog] until [resetSession] clears it.
 */
class RemoteAgentMcpHost(private val app: MikaApp) {

    /**
     * Open catalogs by owner; entries appear only after a successful open and leave on reset or
     * rotation.
     */
    private val ready = ConcurrentHashMap<String, RemoteAgentCallCatalog>()
    /**
     * Failure reason by owner; while present, catalog returns an UnavailableCatalog without
     * retrying the open.
     */
    private val broken = ConcurrentHashMap<String, String>()
        /**
         * Guard code of the last rotation per owner, reported by snapshot when the owner has no
         * open or broken entry.
         */
        private val lastRotatedGuard = ConcurrentHashMap<String, String>()
    /**
     * Shared by all owners, so it reflects whichever owner changed last.
     */
    private val _status = MutableStateFlow(RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Idle))
    val status: StateFlow<RemoteAgentSessionStatus> = _status.asStateFlow()

    /** Returns null when the remote-agent MCP feature is off. */
    fun catalog(owner: String): McpToolCatalog? {
        val flags = FeatureFlags.get(app)
        // With the feature off no map is read or cleared, so cached and broken entries persist
        // until the flag is on again.
        if (!flags.remoteAgentMcp()) {
            publish(RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Idle))
            return null
        }
        broken[owner]?.let { reason ->
            publish(RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Broken, remoteError = reason))
            return UnavailableCatalog(reason)
        }
        // Lock-free fast path; the recheck inside the lock stops two threads racing on one owner
        // from opening two sessions.
        ready[owner]?.let { return it }
        synchronized(this) {
            ready[owner]?.let { return it }
            broken[owner]?.let { return UnavailableCatalog(it) }
            return try {
                // runBlocking holds the host lock for the whole open, so catalog opens, resets and
                // rotations for every owner wait on it.
                val managed = runBlocking { RemoteAgentPhoneSession.open(app, owner) }
                RemoteAgentCallCatalog(
                    ownerId = owner,
                    host = this,
                    inner = McpSessionCatalog(
                        session = managed.session,
                        onClose = { managed.handover.dispose() },
                    ),
                    handover = managed.handover,
                ).also {
                    ready[owner] = it
                    publish(RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Ready))
                }
            } catch (t: Exception) {
                Log.w(TAG, "remote agent MCP session failed for $owner", t)
                // A null message falls back to the class's simple name, e.g. a bare IOException
                // gives "IOException"; this string feeds both the status and later tool errors.
                val reason = t.message ?: t::class.simpleName.orEmpty()
                broken[owner] = reason
                publish(RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Broken, remoteError = reason))
                UnavailableCatalog(reason)
            }
        }
    }

    /** Clears the broken/rotated state for [owner] and closes its cached session, if any. */
    fun resetSession(owner: String = RELAY_OWNER) {
        synchronized(this) {
            broken.remove(owner)
            lastRotatedGuard.remove(owner)
            // Without an open session only the failure and guard state are cleared, and no status
            // is published.
            val old = ready.remove(owner) ?: return
            runBlocking { old.close() }
            publish(
                if (FeatureFlags.get(app).remoteAgentMcp()) {
                    RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Idle)
                } else {
                    RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Idle)
                },
            )
            Log.i(TAG, "remote agent session reset for $owner")
        }
    }

    /** Closes the cached session after a guard stop and remembers the guard code. */
    internal fun rotateAfterGuardStop(owner: String, guardCode: String?) {
        synchronized(this) {
            // Without an open session nothing is closed and no guard code is recorded.
            val old = ready.remove(owner) ?: return
            runBlocking { old.close() }
            // A null guard code keeps any earlier recorded code for this owner.
            guardCode?.let { lastRotatedGuard[owner] = it }
            publish(
                RemoteAgentSessionStatus(
                    phase = RemoteAgentSessionStatus.Phase.Rotated,
                    guardStopCode = guardCode,
                ),
            )
            Log.i(TAG, "rotated remote agent session for $owner guard=$guardCode")
        }
    }

    /** Status for [owner] from the cached state, falling back to the last published status. */
    fun snapshot(owner: String = RELAY_OWNER): RemoteAgentSessionStatus {
        if (!FeatureFlags.get(app).remoteAgentMcp()) {
            return RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Idle)
        }
        // Order is feature off, then broken, then open, then rotated; an owner with both a reason
        // and a guard code reports Broken.
        broken[owner]?.let { reason ->
            return RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Broken, remoteError = reason)
        }
        if (ready.containsKey(owner)) {
            return RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Ready)
        }
        lastRotatedGuard[owner]?.let { guard ->
            return RemoteAgentSessionStatus(RemoteAgentSessionStatus.Phase.Rotated, guardStopCode = guard)
        }
        // The shared flow may describe a different owner.
        return _status.value
    }

    private fun publish(status: RemoteAgentSessionStatus) {
        _status.value = status
    }

    /**
     * Lists no tools and fails every call with a ToolError carrying the remote_agent_unavailable
     * prefix and the stored reason.
     */
    private class UnavailableCatalog(private val reason: String) : McpToolCatalog {
        override fun has(name: String): Boolean = false
        override fun definitions(): JsonArray = JsonArray(emptyList())
        override suspend fun call(name: String, arguments: JsonObject): JsonObject {
            throw McpTaskTools.ToolError("remote_agent_unavailable: $reason")
        }
    }

    companion object {
        const val RELAY_OWNER = "relay"
        private const val TAG = "RemoteAgentMcp"
    }
}
