/*
 * Checks that stdio MCP servers saved in settings run as child processes and that their tools
 * reach a run. The first test saves a server and starts a task whose goal names the tool as
 * mcp_<id>_add, then waits for the run to end. It checks the answer, the tool list in health, and
 * that the child process is gone. The second test saves a failing, a disabled and an allowlisted
 * server and checks which ones connect and what health records. serverRunning scans this JVM's
 * descendant processes for the server class name in /proc.
 */
package com.pelberio.mika.mcp

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import stubs.mcp.StdioMcpServerStub

/** A stdio MCP server from the settings is started in the sandbox and its tools reach a run. */
@RunWith(RobolectricTestRunner::class)
class StdioMcpToolsTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    /** ProcessHandle's command line drops long ones (the stand-in's class path), so /proc is read. */
    private fun serverRunning() = ProcessHandle.current().descendants()
        .anyMatch { runCatching { java.io.File("/proc/${it.pid()}/cmdline").readText() }.getOrDefault("").contains(StdioMcpServerStub::class.java.name) }

    @Test
    fun runCallsTheStdioServersTool() = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        val id = app.mcpServers.save(McpServerConfig(name = "Adder", transport = "stdio", command = StdioMcpServerStub.command()))
        val conversation = app.conversations.newConversation()
        // The goal text names the tool as mcp_<id>_add and carries its JSON arguments. With a = 2
        // and b = 3, the answer is expected to contain sum=5.
        TaskService.start(app, "use mcp_${id}_add " + """{"a": 2, "b": 3}""", conversation)
        // A turn counts as finished once it has either a result or an outcome.
        waitFor(ServiceRunner(app), timeoutMs = 60_000) { app.conversations.turns(conversation).any { it.result != null || it.outcome != null } }
        val answer = app.conversations.turns(conversation).single().let { (it.result ?: it.outcome).toString() }
        assertTrue(answer, "sum=5" in answer)
        assertEquals(listOf("add"), app.mcpServers.health.value[id]?.tools)
        // The run stops the server it started once it ends.
        waitFor(null) { !serverRunning() }
    }

    @Test
    fun aFailingOrDisabledStdioServerIsLeftOut() {
        // This command reads one line, prints non-JSON and exits 3. Its health is therefore a
        // failure whose message says it closed its output.
        val dead = app.mcpServers.save(McpServerConfig(name = "Dead", transport = "stdio", command = "read request; echo not-json; exit 3"))
        val off = app.mcpServers.save(McpServerConfig(name = "Off", transport = "stdio", command = StdioMcpServerStub.command(), enabled = false))
        // The allowlist holds only "other", which is not one of the server's tools, so the server
        // connects with an empty tool list.
        val only = app.mcpServers.save(McpServerConfig(name = "Sub", transport = "stdio", command = StdioMcpServerStub.command(), allowlist = listOf("other")))
        // Only "Sub" connects. The disabled server gets no health entry at all.
        val live = runBlocking { app.mcpServers.connect() }.connections
        assertEquals(listOf(only), live.map { it.id })
        assertTrue(live.single().tools.isEmpty())
        val health = app.mcpServers.health.value
        assertFalse(health[dead]!!.ok)
        assertTrue(health[dead]!!.message.orEmpty(), "closed its output" in health[dead]!!.message.orEmpty())
        assertEquals(null, health[off])
        // The Sub connection is still open here, so its process is still running until the
        // connections are closed below.
        assertTrue(serverRunning())
        live.forEach { (it as AutoCloseable).close() }
    }
}
