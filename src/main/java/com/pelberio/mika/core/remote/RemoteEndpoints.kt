/*
 * Routes each authorized request by path and tracks which clients have recently called in.
 * `handle` builds a per-request task service scoped to the request's owner. It then sends "/mcp"
 * to an MCP handler over the phone task tools and "/mcp/agent" to the owner's remote-agent tool
 * catalog. Paths under "/api/v1" go to the REST-style task API, and everything else gets a 404.
 * Every route funnels callers into `seen`, which updates the shared `clients` map and republishes
 * the `activity` flow.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.calls.PhoneCallPort
import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.mcp.McpRpc
import com.pelberio.mika.core.mcp.McpTaskTools
import com.pelberio.mika.core.mcp.McpToolCatalog
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteEndpoints(
    private val tasks: RemoteTasks,
    private val serverVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val device: DeviceAccess? = null,
    private val history: RemoteHistory? = null,
    private val records: RunExportSource? = null,
    private val calls: PhoneCallPort? = null,
    private val remoteAgentTools: (String) -> McpToolCatalog? = { null },
) {
    // Maps "address|client" keys to the last time each was seen. Insertion order doubles as
    // recency order because `seen` reinserts on every hit.
    private val clients = LinkedHashMap<String, Long>()
    private val mutable = MutableStateFlow(RemoteActivity())
    val activity: StateFlow<RemoteActivity> = mutable.asStateFlow()

    fun handle(
        req: HttpRequest,
        deviceAccess: Boolean = true,
        historyAccess: Boolean = true,
    ): HttpResponse {
        // Requests without an access owner are treated as the "relay" owner. Tasks and run records
        // are both scoped to this owner.
        val owner = req.accessOwner ?: "relay"
        val access = tasks.scope(owner)
        val service = RemoteTaskService(
            access,
            records = records?.scope(owner),
        )
        // When `deviceAccess` is false, the device and phone-call ports are withheld, so neither
        // the MCP tools nor the API can reach them.
        val phoneDevice = if (deviceAccess) device else null
        val tools: McpToolCatalog = McpTaskTools(service, phoneDevice, if (deviceAccess) calls else null)
        // MCP requests are recorded through this callback rather than through the direct `seen`
        // call further down.
        val rpc = McpRpc(tools, serverVersion) { remote, client -> seen(remote, client) }
        if (req.path == "/mcp") return rpc.handle(req)
        if (req.path == "/mcp/agent") {
            // A null catalog means remote agent mode is off for this owner, which yields a 404. The
            // catalog is also withheld when `deviceAccess` is false.
            val agentTools = (if (deviceAccess) remoteAgentTools(owner) else null)
                ?: return RemoteTaskApi.error(404, "not_found", "Remote agent MCP is off on this phone")
            return McpRpc(
                agentTools,
                serverVersion,
                instructions = "External agent mode: the model runs off the phone. Use phone_* tools step by " +
                    "step (start with phone_observe or phone_list_apps). Payments and confirmations stay on the " +
                    "phone; use hand_to_user when the user must act. Do not use mika_run_task on this endpoint.",
                clientPrefix = "Mika remote agent",
            ) { remote, client -> seen(remote, client) }.handle(req)
        }
        // Accepts "/api/v1" or anything beneath it, so "/api/v10" is still rejected.
        if (req.path != "/api/v1" && !req.path.startsWith("/api/v1/")) {
            return RemoteTaskApi.error(404, "not_found", "No such endpoint")
        }
        // The optional client label is capped at 64 characters before it becomes part of a map
        // key.
        seen(req.remote, req.header("x-mika-client")?.take(64))
        val api = RemoteTaskApi(
            service,
            serverVersion,
            if (deviceAccess) device else null,
            if (historyAccess) history else null,
        )
        return api.handle(req)
    }

    /** Marks a client as active now and forgets clients idle longer than [RECENT_CLIENT_MS]. */
    private fun seen(remote: InetAddress, client: String?) {
        val now = clock()
        synchronized(this) {
            val address = remote.hostAddress ?: "?"
            // A labelled call keys on "address|label". An unlabelled call reuses the most recent
            // key for that address, or falls back to "address|".
            val key = client?.let { "$address|$it" }
                ?: clients.keys.lastOrNull { it.startsWith("$address|") }
                ?: "$address|"
            // Removing and reinserting moves the key to the end of the map, which keeps
            // `lastOrNull` above picking the latest one.
            clients.remove(key)
            clients[key] = now
            // An entry last seen at t=0 survives at t=600000 but is dropped at t=600001.
            clients.entries.removeAll { now - it.value > RECENT_CLIENT_MS }
            mutable.value = RemoteActivity(clients.size, now)
        }
    }

    companion object {
        private const val RECENT_CLIENT_MS = 10 * 60_000L
    }
}
