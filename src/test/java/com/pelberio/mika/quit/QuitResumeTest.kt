/*
 * Checks that Quit Mika under Settings → Advanced sets the quit flag, finishes the activity,
 * closes the MCP server's port and clears every alarm. It then checks that starting the activity
 * again clears the flag, reopens the port and re-arms the plan at its time. The @After step resets
 * the flag and turns MCP off so neither carries into later tests.
 */
package com.pelberio.mika.quit

import android.app.AlarmManager
import android.content.Context
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.StartRig
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.pelberio.mika.ui.mainThreadComposeRule

/** Quit Mika from the settings stops the background parts; opening Mika again brings them back. */
@RunWith(RobolectricTestRunner::class)
class QuitResumeTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }
    private val alarms get() = shadowOf(rig.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After
    fun end() {
        FeatureFlags.get(rig.app).setQuitRequested(false)
        rig.app.mcp.setEnabled(false)
    }

    /**
     * A port counts as listening when a TCP connection to localhost succeeds.
     */
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    @Test
    fun quitStopsTheBackgroundAndOpeningAgainResumesIt() {
        rig.pairedBefore()
        // Binding port 0 takes a free port from the system. The socket is closed at once so the
        // MCP server can use that port.
        val port = ServerSocket(0).use { it.localPort }
        rig.app.mcp.setPort(port)
        rig.app.mcp.setEnabled(true)
        val later = System.currentTimeMillis() + 3_600_000
        TriggerRuntime.schedule(rig.app, TriggerDefinition(id = "water", threadId = rig.app.conversations.newConversation(),
            goal = "water the plants", nextAtMs = later))
        val first = rig.start()
        rig.waitFor { rig.app.mcp.state.value is McpServerState.Listening }
        assertTrue(listening(port))

        rig.tap("Settings")
        rig.tap("Advanced")
        rig.tap("Quit Mika")
        rig.tap("Quit")
        assertTrue(FeatureFlags.get(rig.app).quitRequested())
        // first is the activity from the first start, and quitting must finish it.
        assertTrue(first.get().isFinishing)
        assertFalse(rig.app.mcp.state.value is McpServerState.Listening)
        assertFalse(listening(port))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The user opens Mika again before the process ends.
        rig.start()
        rig.waitFor { rig.app.mcp.state.value is McpServerState.Listening && alarms.scheduledAlarms.isNotEmpty() }
        assertFalse(FeatureFlags.get(rig.app).quitRequested())
        assertTrue(listening(port))
        // Reopening books the single plan again at its original time.
        assertEquals(listOf(later), alarms.scheduledAlarms.map { it.triggerAtTime })
    }
}
