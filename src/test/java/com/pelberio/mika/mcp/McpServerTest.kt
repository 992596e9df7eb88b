/*
 * Tests the app's own listener end to end. listen() sets a free port, enables the listener, runs
 * McpService and waits for Listening, and each test then calls it over HTTP with the token from
 * the MCP settings. Covered are the MCP tools that start and follow a task, the /mcp/agent
 * endpoint behind a feature flag, and the REST task API with its errors and its lock-out after
 * wrong tokens. Last is the USB script, which starts the service and prints a client config whose
 * bearer works on the loopback listener.
 */
package com.pelberio.mika.mcp

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness.call
import com.pelberio.mika.mcp.Harness.rpcBody
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.task.TaskService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import android.content.Intent
import com.pelberio.mika.settings.FeatureFlags
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub

@RunWith(RobolectricTestRunner::class)
class McpServerTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    /** Turns the network switch on as the computer access page does and runs the service it starts. */
    private fun listen(): String {
        // The port is set before enabling, so the service that setEnabled starts listens on it.
        app.mcp.setPort(Harness.freePort())
        app.mcp.setEnabled(true)
        Harness.runService(app, McpService::class.java)
        waitFor(what = "listener") { app.mcp.state.value is McpServerState.Listening }
        // Returns the base without /mcp, since the REST tests use other paths.
        return "http://127.0.0.1:${(app.mcp.state.value as McpServerState.Listening).port}"
    }

    /**
     * Returns the JSON-RPC result object; callers read structuredContent from it themselves.
     */
    private fun tool(base: String, token: String, name: String, args: String) =
        call("$base/mcp", token, body = rpcBody("tools/call", kotlinx.serialization.json.Json.parseToJsonElement(
            """{"name":"$name","arguments":$args}"""))).json["result"]!!.jsonObject

    @Test
    fun mcpClientRunsATaskAndGetsTheAnswer() = ChatCompletionsStub().use { llm ->
        Harness.useModel(app, llm.baseUrl)
        val base = listen()
        // The network listener's bearer comes from the MCP settings.
        val token = app.mcp.settings.token()

        // initialize sends a protocol version and a client name, and serverInfo in the reply must
        // name the server Mika.
        val init = call("$base/mcp", token, body = rpcBody("initialize", buildJsonObject {
            put("protocolVersion", "2025-06-18"); put("clientInfo", buildJsonObject { put("name", "test") })
        })).json["result"]!!.jsonObject
        assertEquals("Mika", init["serverInfo"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        val names = call("$base/mcp", token, body = rpcBody("tools/list")).json["result"]!!.jsonObject["tools"]!!
            .jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        assertTrue(names.toString(), "mika_run_task" in names && "mika_wait_task" in names)

        // mika_run_task returns a task id straight away, and the run starts only when TaskService
        // handles ACTION_START_MCP.
        val started = tool(base, token, "mika_run_task", """{"goal":"greet the user"}""")["structuredContent"]!!.jsonObject
        val id = started["task_id"]!!.jsonPrimitive.content
        Harness.runService(app, TaskService::class.java, TaskService.ACTION_START_MCP)
        // Polls until one of the three end states. By then the task is over, so mika_wait_task
        // below only needs a 1 s timeout.
        waitFor(60_000, "task end") {
            tool(base, token, "mika_task_status", """{"task_id":"$id"}""")["structuredContent"]!!.jsonObject["status"]!!
                .jsonPrimitive.content in setOf("succeeded", "failed", "cancelled")
        }
        val done = tool(base, token, "mika_wait_task", """{"task_id":"$id","timeout_s":1}""")["structuredContent"]!!.jsonObject
        assertEquals(done.toString(), "succeeded", done["status"]!!.jsonPrimitive.content)
        // The result echoes the goal text.
        assertTrue(done.toString(), done["result"]!!.jsonPrimitive.content.contains("greet the user"))

        // A wrong bearer gets HTTP 401.
        val refused = call("$base/mcp", "wrong-token", body = rpcBody("tools/list"))
        assertEquals(401, refused.code)
    }

    @Test
    fun remoteAgentEndpointFollowsItsFlag() {
        val base = listen()
        val token = app.mcp.settings.token()
        // With the flag off, the agent path answers 404.
        assertEquals(404, call("$base/mcp/agent", token, body = rpcBody("tools/list")).code)

        // The flag is flipped while the listener is already running, and the next request already
        // sees it.
        FeatureFlags.get(app).setRemoteAgentMcp(true)
        val init = call("$base/mcp/agent", token, body = rpcBody("initialize")).json["result"]!!.jsonObject
        assertTrue(init["instructions"]!!.jsonPrimitive.content.startsWith("External agent mode"))
        val list = call("$base/mcp/agent", token, body = rpcBody("tools/list"))
        assertEquals(list.body, 200, list.code)
        val names = list.json["result"]!!.jsonObject["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        // Agent mode leaves mika_run_task out of its tools.
        assertTrue(names.toString(), "mika_run_task" !in names)
    }

    @Test
    fun restApiCreatesGetsAndCancelsATask() {
        val base = listen()
        val token = app.mcp.settings.token()
        // The REST API takes a plain JSON body, not JSON-RPC.
        val created = call("$base/api/v1/tasks", token, body = """{"goal":"water the plants"}""")
        assertEquals(created.body, 200, created.code)
        val id = created.json["task_id"]!!.jsonPrimitive.content
        val got = call("$base/api/v1/tasks/$id", token, "GET").json
        assertEquals("water the plants", got["goal"]!!.jsonPrimitive.content)
        // A new task stays queued until TaskService runs it.
        assertEquals("queued", got["status"]!!.jsonPrimitive.content)

        val cancelled = call("$base/api/v1/tasks/$id/cancel", token).json
        assertEquals(cancelled.toString(), "cancelled", cancelled["status"]!!.jsonPrimitive.content)
        // The start the app had already asked for finds the task cancelled and runs nothing.
        Harness.runService(app, TaskService::class.java, TaskService.ACTION_START_MCP)
        assertTrue(app.taskState.runs.value.none { it.mcpExternalId == id })
        assertEquals("cancelled", call("$base/api/v1/tasks/$id", token, "GET").json["status"]!!.jsonPrimitive.content)

        assertEquals(404, call("$base/api/v1/tasks/00000000-0000-0000-0000-000000000000", token, "GET").code)
        // A blank goal is refused with 400.
        assertEquals(400, call("$base/api/v1/tasks", token, body = """{"goal":"  "}""").code)
        // A request_id equal to an existing task's id is refused with 400.
        assertEquals(400, call("$base/api/v1/tasks", token, body = """{"goal":"x","request_id":"$id"}""").code)
        // Wrong tokens lock the address out, so the token cannot be guessed.
        repeat(10) { assertEquals(401, call("$base/api/v1/tasks", "nope", "GET").code) }
        // After ten 401s, even the right token gets 429 from this address, so the lock-out follows
        // the address, not the token.
        assertEquals(429, call("$base/api/v1/tasks", token, "GET").code)
    }

    @Test
    fun usbScriptConnectsAComputerThroughTheLoopbackListener() {
        // The app writes the script into its external files directory by itself, so the test only
        // waits for the file.
        val dir = app.getExternalFilesDir(null)!!
        val script = File(dir, "connect-computer.sh")
        waitFor(what = "USB script") { script.isFile }
        assertTrue(app.mcp.usbCommand().endsWith(script.absolutePath))

        // The script's am start-foreground-service, as Android delivers it.
        fun usb(action: String) = Robolectric.buildService(McpService::class.java,
            Intent(app, McpService::class.java).setAction(action)).create().startCommand(0, 1)
        usb(McpService.ACTION_USB_ON)
        // The descriptor file appears once USB mode is on and must be gone after USB_OFF.
        waitFor(what = "USB descriptor") { File(dir, "mcp-usb.json").isFile }

        // An am command placed first on PATH logs its arguments, so the script's service start can
        // be checked without a device.
        val bin = File(app.cacheDir, "bin").apply { mkdirs() }
        val amLog = File(bin, "am.log")
        // ${'$'}@ writes a literal $@ into the shell script, so every argument reaches am.log.
        File(bin, "am").apply { writeText("#!/bin/sh\necho \"${'$'}@\" >> '${amLog.path}'\n"); setExecutable(true) }
        // stderr is merged into stdout, so the assertion message shows everything the script
        // printed.
        val proc = ProcessBuilder("sh", script.absolutePath).redirectErrorStream(true)
            .apply { environment()["PATH"] = bin.path + ":" + System.getenv("PATH") }.start()
        val out = proc.inputStream.bufferedReader().readText()
        // readText returns only once the script closes its output, so the 20 s wait mainly
        // confirms the exit code.
        assertTrue(out, proc.waitFor(20, TimeUnit.SECONDS) && proc.exitValue() == 0)
        assertTrue(amLog.readText().contains("-a com.pelberio.mika.mcp.USB_ON"))
        // The last line starting with { is parsed as the client config, where mcpServers.mika
        // holds url and an Authorization header.
        val server = Json.parseToJsonElement(out.lines().last { it.startsWith("{") }).jsonObject["mcpServers"]!!
            .jsonObject["mika"]!!.jsonObject
        val bearer = server["headers"]!!.jsonObject["Authorization"]!!.jsonPrimitive.content.removePrefix("Bearer ")
        val url = server["url"]!!.jsonPrimitive.content
        // The URL and bearer from the script's config reach the loopback listener.
        assertEquals(200, call(url, bearer, body = rpcBody("tools/list")).code)
        // With the network switch off its token opens nothing.
        assertEquals(401, call(url, app.mcp.settings.token(), body = rpcBody("tools/list")).code)

        usb(McpService.ACTION_USB_OFF)
        // Turning USB off removes the descriptor and leaves the listener Off, since the network
        // switch was never turned on in this test.
        waitFor(what = "USB off") { !File(dir, "mcp-usb.json").exists() && app.mcp.state.value == McpServerState.Off }
    }
}
