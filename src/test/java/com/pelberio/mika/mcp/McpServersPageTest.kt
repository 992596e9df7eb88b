/*
 * Drives the MCP servers settings page through StartRig from adding a stdio server to deleting it.
 * The test checks the required-command message, then saves a server and confirms the stored
 * config. It connects the server so a health entry appears, switches the server off, and deletes
 * it. UI taps and reads of rig.app.mcpServers alternate, so each action is followed by a wait
 * before the store or the page is checked.
 */
package com.pelberio.mika.mcp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.ui.StartRig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mcp.StdioMcpServerStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The MCP servers page: a stdio server added by the dialog, its health and switch, and deleting it. */
@RunWith(RobolectricTestRunner::class)
class McpServersPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun addCheckSwitchAndDeleteAStdioServer() {
        rig.pairedBefore()
        rig.start()
        listOf("Settings", "Advanced", "MCP servers", "MCP servers", "stdio").forEach(rig::tap)
        // The first text field takes the name. Saving with no command must show the validation
        // message, so the second field is filled only after that.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Adder")
        rig.tap("Save")
        rig.waitForText("Command is required")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(StdioMcpServerStub.command())
        rig.tap("Save")
        rig.waitForText("Adder")
        val server = rig.app.mcpServers.servers.value.single()
        assertEquals("stdio" to StdioMcpServerStub.command(), server.transport to server.command)

        // connect() is run once so a health entry exists. Its connections are closed straight
        // away, since only the health text on the page is checked next.
        runBlocking { rig.app.mcpServers.connect() }.connections.forEach { (it as AutoCloseable).close() }
        rig.waitForText("Connected, 1 tools")
        // The first toggleable node is this server's switch. The wait reads the store, not the UI,
        // so it ends only when the stored config has enabled set to false.
        rule.onAllNodes(isToggleable())[0].performClick()
        rig.waitFor { !rig.app.mcpServers.servers.value.single().enabled }

        rig.tap("Adder")
        rig.tap("Delete")
        rig.waitForText("0 servers")
        assertFalse(rig.shows("Adder"))
        // Deleting the server also drops its entry from the health map, which leaves the map
        // empty.
        assertEquals(emptyMap<String, Any>(), rig.app.mcpServers.health.value)
    }
}
