/*
 * Starts stdio MCP servers. The app hands McpServerStore a launcher that runs a server's command
 * in the sandbox; over() turns the started process into an McpConnection that speaks
 * newline-delimited JSON-RPC on its stdin and stdout (initialize, notifications/initialized,
 * tools/list, then tools/call per call), one request at a time; closing it stops the server.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import com.pelberio.mika.core.tool.ToolDef
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Runs one stdio MCP server in the sandbox and connects to it. */
fun interface McpStdioLauncher {
    suspend fun launch(spec: Spec): McpConnection

    /** A stdio server: its id, the shell command that starts it and the tools it may offer. */
    data class Spec(val id: String, val command: String, val allowlist: List<String> = emptyList())

    companion object {
        /** Performs the MCP handshake with [process] and returns the connection for [spec]. */
        suspend fun over(spec: Spec, process: SandboxProcess): McpConnection =
            StdioConnection(spec, process).also {
                try {
                    it.open()
                } catch (e: Exception) {
                    process.close()
                    throw e
                }
            }
    }
}

private class StdioConnection(private val spec: McpStdioLauncher.Spec, private val process: SandboxProcess) : McpConnection, AutoCloseable {
    override val id: String get() = spec.id
    override var tools: List<ToolDef> = emptyList()
        private set
    private val lock = Mutex()
    private val reader = process.stdout.bufferedReader()
    private var ids = 0L

    suspend fun open() {
        rpc("initialize", buildJsonObject {
            put("protocolVersion", "2025-03-26")
            put("capabilities", JsonObject(emptyMap()))
            put("clientInfo", buildJsonObject { put("name", "Mika"); put("version", BuildConfig.VERSION_NAME) })
        })
        lock.withLock { send(buildJsonObject { put("jsonrpc", "2.0"); put("method", "notifications/initialized") }) }
        val listed = rpc("tools/list", JsonObject(emptyMap()))["tools"]?.jsonArray.orEmpty()
        tools = listed.map { it.jsonObject }
            .filter { spec.allowlist.isEmpty() || it["name"]?.jsonPrimitive?.content in spec.allowlist }
            .map { t ->
                val schema = t["inputSchema"] as? JsonObject
                ToolDef(
                    name = t["name"]!!.jsonPrimitive.content,
                    description = t["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    parameters = (schema?.get("properties") as? JsonObject)?.mapValues { it.value.jsonObject }.orEmpty(),
                    required = (schema?.get("required") as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty(),
                )
            }
    }

    /** Stops the server; the run closes it when it ends. */
    override fun close() = process.close()

    override suspend fun call(name: String, arguments: JsonObject): JsonObject =
        rpc("tools/call", buildJsonObject { put("name", name); put("arguments", arguments) })

    private suspend fun rpc(method: String, params: JsonObject): JsonObject = lock.withLock {
        val id = ++ids
        send(buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params) })
        // Server notifications and requests are skipped until the reply with our id arrives.
        while (true) {
            val line = withContext(Dispatchers.IO) { reader.readLine() }
                ?: throw IOException("$method: the server closed its output")
            val message = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
            if (message["id"]?.jsonPrimitive?.longOrNull != id || message["method"] != null) continue
            (message["error"] as? JsonObject)?.let { error("$method: ${it["message"]?.jsonPrimitive?.contentOrNull}") }
            return@withLock message["result"]?.jsonObject ?: error("$method: no result")
        }
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    private suspend fun send(message: JsonObject) = withContext(Dispatchers.IO) {
        process.stdin.write((message.toString() + "\n").toByteArray())
        process.stdin.flush()
    }
}
