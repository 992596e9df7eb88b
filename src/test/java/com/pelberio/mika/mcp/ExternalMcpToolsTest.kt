/*
 * Adds an external MCP server through McpServersScreen and then shows it in use. A task started
 * over Mika's own MCP endpoint calls that server's add tool, and the tool's result reaches the
 * task's answer. A server given the wrong token is left out of connect(), with its 401 kept in the
 * health record. Harness supplies the model setup, service starts, HTTP calls and polling.
 */
package com.pelberio.mika.mcp

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness.call
import com.pelberio.mika.mcp.Harness.rpcBody
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.McpServersScreen
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub
import stubs.mcp.McpToolServerStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class ExternalMcpToolsTest {
    /**
     * The rule launches MainActivity, whose content addServer then replaces with the servers
     * screen.
     */
    @get:Rule val rule = mainThreadComposeRule(MainActivity::class.java)
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    /** Adds the server on the MCP servers page as the user does. */
    private fun addServer(url: String, token: String) {
        // Shows only the servers screen, so the test needs no navigation to reach it.
        rule.runOnUiThread { rule.activity.setContent { McpServersScreen(app.mcpServers, onBack = {}) } }
        // The control labelled MCP servers opens the form, whose three text fields are filled in
        // order with name, URL and token.
        rule.onNodeWithContentDescription("MCP servers").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Adder")
        fields[1].performTextInput(url)
        fields[2].performTextInput(token)
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
    }

    @Test
    fun runCallsTheExternalServersTool() = ChatCompletionsStub().use { llm ->
        McpToolServerStub(token = "srv-token").use { server ->
            Harness.useModel(app, llm.baseUrl)
            addServer(server.url, "srv-token")
            val id = app.mcpServers.servers.value.single().id
            // Enabling is what makes the app start McpService, which Harness then runs; a free
            // port keeps the listener clear of other ones.
            app.mcp.setPort(Harness.freePort()); app.mcp.setEnabled(true)
            Harness.runService(app, McpService::class.java)
            waitFor { app.mcp.state.value is McpServerState.Listening }
            // Reads the port back from the Listening state rather than assuming it.
            val base = "http://127.0.0.1:${(app.mcp.state.value as McpServerState.Listening).port}/mcp"
            val token = app.mcp.settings.token()

            // Calls a tool over JSON-RPC and returns its structuredContent; a reply without result
            // or structuredContent throws a NullPointerException.
            fun tool(name: String, args: String) = call(base, token, body = rpcBody("tools/call",
                Json.parseToJsonElement("""{"name":"$name","arguments":$args}"""))).json["result"]!!.jsonObject["structuredContent"]!!.jsonObject
            // The goal names the external tool as mcp_ plus the server id plus _add, followed by
            // its JSON arguments.
            val goal = "use mcp_${id}_add " + """{"a": 2, "b": 3}"""
            val task = tool("mika_run_task", buildJsonObject { put("goal", goal) }.toString())["task_id"]!!.jsonPrimitive.content
            // mika_run_task only queues the task; it runs once TaskService handles
            // ACTION_START_MCP.
            Harness.runService(app, TaskService::class.java, TaskService.ACTION_START_MCP)
            // Polls for up to 60 s until the status is neither queued nor running.
            waitFor(60_000, "task end") { tool("mika_task_status", """{"task_id":"$task"}""")["status"]!!.jsonPrimitive.content !in setOf("queued", "running") }
            val done = tool("mika_task_status", """{"task_id":"$task"}""")
            assertEquals(done.toString(), "succeeded", done["status"]!!.jsonPrimitive.content)
            // From the goal, 2 + 3 gives sum=5, so the external server's reply made it into the
            // task result.
            assertTrue(done.toString(), done["result"]!!.jsonPrimitive.content.contains("sum=5"))
            // Exactly one call reached the external server.
            assertEquals(1, server.toolCalls)
            // The health record lists the tools the server offered.
            assertEquals(listOf("add"), app.mcpServers.health.value[id]?.tools)
        }
    }

    @Test
    fun aServerThatRefusesIsLeftOutWithItsReason() = McpToolServerStub(token = "right").use { server ->
        addServer(server.url, "wrong")
        val id = app.mcpServers.servers.value.single().id
        // connect() is a suspend call, run here with runBlocking; a refused token leaves no
        // connection.
        assertTrue(runBlocking { app.mcpServers.connect() }.connections.isEmpty())
        val health = app.mcpServers.health.value[id]!!
        assertFalse(health.ok)
        // The message doubles as the assertion text, so a failure prints it.
        assertTrue(health.message.orEmpty(), health.message.orEmpty().contains("401"))
    }
}
