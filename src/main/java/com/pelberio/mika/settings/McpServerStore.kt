/*
 * Keeps the user's external MCP servers in settings/mcp-servers.json, each token encrypted by the
 * keystore. servers publishes the configs; health holds the outcome of the last check per server.
 * connect() opens every enabled HTTP server with the streamable-HTTP JSON-RPC handshake
 * (initialize, tools/list) and starts every enabled stdio server in the sandbox through the
 * launcher, records its health and returns the live connections for a run.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.cap.mcp.McpStdioLauncher
import com.pelberio.mika.core.tool.ToolDef
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps the user's MCP server list in mcp-servers.json under dir and turns it into live
 * connections for a run. The file holds Stored records whose tokens are encrypted by the cipher
 * and Base64-encoded. Every change goes through update(), which writes the file first and then
 * republishes servers as decrypted McpServerConfig values. connect() takes the enabled servers,
 * starts stdio ones through the launcher, opens HTTP ones as HttpConnection sessions, and records
 * an McpHealth per id in health. HttpConnection speaks JSON-RPC over POST, carries the session id
 * the server hands back, and accepts replies as plain JSON or an event stream.
 */
class McpServerStore(
    dir: File,
    private val cipher: KeyCipher,
    val launcher: McpStdioLauncher,
) {
    /**
     * The on-disk form. Defaults let an entry that lacks a field still decode, and tokenEncrypted
     * is null when no token was given.
     */
    @Serializable
    private data class Stored(
        val id: String,
        val name: String,
        val transport: String,
        val url: String = "",
        val command: String = "",
        val enabled: Boolean = true,
        val allowLocal: Boolean = false,
        val trustAnnotations: Boolean = false,
        val oauth: Boolean = false,
        val allowlist: List<String> = emptyList(),
        val tokenEncrypted: String? = null,
    )

    private val file = File(dir, "mcp-servers.json")
    /**
     * A missing or unreadable file gives an empty list, and the next update() writes over it.
     */
    private var stored: List<Stored> = JsonFiles.read(file, kotlinx.serialization.builtins.ListSerializer(Stored.serializer())) ?: emptyList()

    /**
     * The published configs carry decrypted tokens in plain text in memory only.
     */
    private val _servers = MutableStateFlow(stored.map(::config))
    val servers: StateFlow<List<McpServerConfig>> = _servers.asStateFlow()

    /**
     * Health lives only in memory. It starts empty and fills as connect() runs.
     */
    private val _health = MutableStateFlow<Map<String, McpHealth>>(emptyMap())
    val health: StateFlow<Map<String, McpHealth>> = _health.asStateFlow()

    /** Adds [config] when its id is blank, otherwise replaces it; returns the stored id. */
    fun save(config: McpServerConfig): String {
        /**
         * A blank id gets the first 8 characters of a random UUID. Any other id is kept, so saving
         * a config whose id is not stored yet adds it under that id.
         */
        val id = config.id.ifBlank { UUID.randomUUID().toString().take(8) }
        /**
         * Text fields are trimmed. A token that is blank after trimming stores null, so the config
         * read back has an empty token.
         */
        val entry = Stored(
            id, config.name.trim(), config.transport, config.url.trim(), config.command.trim(), config.enabled,
            config.allowLocal, config.trustAnnotations, config.oauth, config.allowlist,
            config.token.trim().takeIf { it.isNotEmpty() }
                ?.let { Base64.getEncoder().encodeToString(cipher.encrypt(it.toByteArray())) },
        )
        /**
         * A replaced entry keeps its place in the list; a new one is appended.
         */
        update { list -> if (list.any { it.id == id }) list.map { if (it.id == id) entry else it } else list + entry }
        return id
    }

    fun delete(id: String) {
        update { list -> list.filterNot { it.id == id } }
        // The health entry is dropped too, so the map never reports a deleted server.
        _health.value = _health.value - id
    }

    /**
     * For an id that is not in the list, nothing changes, but the file is still rewritten.
     */
    fun setEnabled(id: String, on: Boolean) = update { list -> list.map { if (it.id == id) it.copy(enabled = on) else it } }

    /** Connects to every enabled server (stdio ones started by the launcher); one that fails is left out and its health says why. */
    suspend fun connect(): McpConnections = withContext(Dispatchers.IO) {
        // Disabled servers are skipped and keep whatever health they had before. mapNotNull drops
        // each server whose launch or open threw, leaving only live connections.
        val live = _servers.value.filter { it.enabled }.mapNotNull { s ->
            runCatching {
                if (s.transport == "stdio") launcher.launch(McpStdioLauncher.Spec(s.id, s.command, s.allowlist))
                else {
                    // check throws for a local address without allowLocal, so the refusal ends up
                    // in that server's health with this message.
                    check(s.allowLocal || !isLocalAddress(s.url)) { "local address not allowed" }
                    HttpConnection(s).also { it.open() }
                }
            }
                .onSuccess { c -> _health.value = _health.value + (s.id to McpHealth(true, c.tools.map { it.name })) }
                .onFailure { e -> _health.value = _health.value + (s.id to McpHealth(false, message = e.message)) }
                .getOrNull()
        }
        McpConnections(live)
    }

    /** True when [url] names the device itself or an address on a local network. */
    private fun isLocalAddress(url: String): Boolean {
        // A URL OkHttp cannot parse, or a host that does not resolve, counts as not local here.
        val host = url.toHttpUrlOrNull()?.host ?: return false
        val addresses = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return false
        return addresses.any {
            // One local address among those resolved is enough. The last test matches IPv6
            // unique-local addresses (fc00::/7): for fd12::1, the first byte 0xfd masked with 0xfe
            // gives 0xfc.
            it.isLoopbackAddress || it.isAnyLocalAddress || it.isSiteLocalAddress || it.isLinkLocalAddress ||
                (it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc)
        }
    }

    @Synchronized
    private fun update(change: (List<Stored>) -> List<Stored>) {
        // The file is written before memory changes, so if JsonFiles.write throws, stored and
        // servers keep the old list. Synchronized stops two concurrent edits from each building on
        // the same old list and losing one change.
        val next = change(stored)
        JsonFiles.write(file, kotlinx.serialization.builtins.ListSerializer(Stored.serializer()), next)
        stored = next
        _servers.value = next.map(::config)
    }

    /**
     * A token that fails to decrypt becomes an empty string instead of failing the whole list.
     */
    private fun config(s: Stored) = McpServerConfig(
        s.id, s.name, s.transport, s.url, s.command, s.enabled, s.allowLocal, s.trustAnnotations, s.oauth, s.allowlist,
        s.tokenEncrypted?.let { runCatching { cipher.decrypt(Base64.getDecoder().decode(it)).toString(Charsets.UTF_8) }.getOrNull() }.orEmpty(),
    )

    /** A streamable-HTTP MCP session: JSON-RPC over POST, keeping the server's session id. */
    private class HttpConnection(private val server: McpServerConfig) : McpConnection {
        override val id: String get() = server.id
        // Empty until open() has listed the tools.
        override var tools: List<ToolDef> = emptyList()
            private set
        // Null until the server sends Mcp-Session-Id; from then on every post sends it back.
        private var session: String? = null
        // Each rpc takes the next id from 1, so on a fresh connection initialize is 1 and
        // tools/list is 2.
        private val ids = AtomicLong()

        // The steps follow the MCP handshake: initialize, then the initialized notification, then
        // tools/list. A failure at any step throws out of open(), and connect() records it.
        fun open() {
            rpc("initialize", buildJsonObject {
                put("protocolVersion", "2025-03-26")
                put("capabilities", JsonObject(emptyMap()))
                put("clientInfo", buildJsonObject { put("name", "Mika"); put("version", BuildConfig.VERSION_NAME) })
            })
            // The notification carries no id and goes through post directly, so an empty reply is
            // accepted.
            post(buildJsonObject { put("jsonrpc", "2.0"); put("method", "notifications/initialized") })
            val listed = rpc("tools/list", JsonObject(emptyMap()))["tools"]?.jsonArray.orEmpty()
            // When the allowlist is non-empty, tools whose names are not in it are dropped before
            // they become ToolDefs.
            tools = listed.map { it.jsonObject }
                .filter { server.allowlist.isEmpty() || it["name"]?.jsonPrimitive?.content in server.allowlist }
                .map { t ->
                    val schema = t["inputSchema"] as? JsonObject
                    // A listed tool without a name throws here, which fails open() and marks the
                    // whole server unhealthy.
                    ToolDef(
                        name = t["name"]!!.jsonPrimitive.content,
                        description = t["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        parameters = (schema?.get("properties") as? JsonObject)?.mapValues { it.value.jsonObject }.orEmpty(),
                        required = (schema?.get("required") as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty(),
                    )
                }
        }

        // Each tool call is one tools/call rpc run on the IO dispatcher, returning the result
        // object as the server sent it.
        override suspend fun call(name: String, arguments: JsonObject): JsonObject = withContext(Dispatchers.IO) {
            rpc("tools/call", buildJsonObject { put("name", name); put("arguments", arguments) })
        }

        // Throws when the reply is empty, carries an error object, or lacks result. The method
        // name is prefixed to the message, which is what health shows.
        private fun rpc(method: String, params: JsonObject): JsonObject {
            val reply = post(buildJsonObject {
                put("jsonrpc", "2.0"); put("id", ids.incrementAndGet()); put("method", method); put("params", params)
            }) ?: error("$method: empty reply")
            (reply["error"] as? JsonObject)?.let { error("$method: ${it["message"]?.jsonPrimitive?.contentOrNull}") }
            return reply["result"]?.jsonObject ?: error("$method: no result")
        }

        /** Posts one message; the reply may be plain JSON or a server-sent event stream. */
        private fun post(message: JsonObject): JsonObject? {
            val request = Request.Builder().url(server.url)
                .header("Accept", "application/json, text/event-stream")
                .apply { if (server.token.isNotEmpty()) header("Authorization", "Bearer ${server.token}") }
                .apply { session?.let { header("Mcp-Session-Id", it) } }
                .post(message.toString().toRequestBody("application/json".toMediaType()))
                .build()
            return ProviderStore.modelHttp.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                // The latest session id a server sends replaces any earlier one.
                response.header("Mcp-Session-Id")?.let { session = it }
                val text = response.body?.string().orEmpty()
                val payload = if (response.header("Content-Type").orEmpty().startsWith("text/event-stream")) {
                    // For an event stream only the last data: line counts; with two data lines,
                    // the second one's JSON is parsed.
                    text.lineSequence().filter { it.startsWith("data:") }.lastOrNull()?.removePrefix("data:")?.trim()
                } else text
                // A blank payload gives null, which rpc treats as an empty reply.
                payload?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
            }
        }
    }
}
