/*
 * Stand-in for an external MCP server run as a stdio command (what McpStdioLauncher's connection
 * speaks): newline-delimited JSON-RPC 2.0 on stdin and stdout. initialize answers the server info,
 * notifications get no reply, tools/list and tools/call offer and run McpToolServerStub's "add"
 * tool, anything else is a method-not-found error. It is a main of its own that [command] starts
 * in a fresh JVM; it ends when its input closes or after ten minutes.
 */
package stubs.mcp

import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object StdioMcpServerStub {
    /** The shell command that starts this server with the test's own JVM and class path. */
    fun command(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        return "'$java' -Xshare:auto -XX:TieredStopAtLevel=1 -cp '${System.getProperty("java.class.path")}' ${StdioMcpServerStub::class.java.name}"
    }

    @JvmStatic
    fun main(args: Array<String>) {
        thread(isDaemon = true) { Thread.sleep(600_000); exitProcess(2) }
        val out = System.out
        for (line in generateSequence(::readLine)) {
            val msg = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
            val id = msg["id"] ?: continue
            val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
            val result = when (msg["method"]?.jsonPrimitive?.content) {
                "initialize" -> buildJsonObject {
                    put("protocolVersion", params["protocolVersion"]?.jsonPrimitive?.content ?: "2025-03-26")
                    putJsonObject("capabilities") { putJsonObject("tools") {} }
                    putJsonObject("serverInfo") { put("name", "adder-stdio"); put("version", "1") }
                }
                "tools/list" -> McpToolServerStub.TOOLS
                "tools/call" -> McpToolServerStub.call(params)
                else -> null
            }
            out.println(buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                if (result != null) put("result", result) else putJsonObject("error") { put("code", -32601); put("message", "Method not found") }
            })
            out.flush()
        }
        exitProcess(0)
    }
}
