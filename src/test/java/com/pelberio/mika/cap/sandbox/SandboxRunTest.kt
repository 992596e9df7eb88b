/*
 * Runs real /bin/sh commands through AndroidSandbox once the app's runtime preparer reports Ready.
 * It checks workspace placement, exit codes for timeouts and kills, the network switch, and
 * workspace usage, clearing and reset. Every test first calls readySandbox, which waits on the
 * shared app.sandboxState until it is Ready. It then builds a sandbox over that state, and sh runs
 * a shell command with no cwd. Most tests allow the network first, so a missing isolation feature
 * cannot refuse their commands.
 */
package com.pelberio.mika.cap.sandbox

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.workspace.SandboxError
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sandbox the app prepares at start runs real /bin/sh commands in a conversation's workspace. */
@RunWith(RobolectricTestRunner::class)
class SandboxRunTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    /** MikaApp.onCreate starts RuntimePreparer; the tests wait for the Ready it reaches. */
    private fun readySandbox(): AndroidSandbox {
        // Each round joins the preparer's job when ensure returns one; the loop ends on Ready or
        // after 20 s of wall time, and the assert then reports the last status.
        val deadline = System.currentTimeMillis() + 20_000
        while (app.sandboxState.status.value !is SandboxStatus.Ready && System.currentTimeMillis() < deadline) {
            RuntimePreparer.ensure(app)?.let { runBlocking { it.join() } }
        }
        assertTrue("sandbox not ready: ${app.sandboxState.status.value}", app.sandboxState.status.value is SandboxStatus.Ready)
        return AndroidSandbox(app, app.sandboxState)
    }

    /**
     * The null cwd runs the command at the workspace root, and the trailing lambda ignores
     * streamed output, so only the returned result is checked.
     */
    private fun sh(sandbox: AndroidSandbox, ws: String, command: String, timeoutMs: Long = 20_000) =
        runBlocking { sandbox.run(ws, listOf("/bin/sh", "-c", command), null, timeoutMs) {} }

    @Test
    fun runsCommandInTheConversationWorkspace() {
        app.sandboxState.networkAllowed = true
        val sandbox = readySandbox()
        // The escaped dollar leaves MIKA_WORKSPACE for the shell to expand; pwd is printed first
        // so lines[0] is the working directory.
        val r = sh(sandbox, "conv-a", "echo hello > note.txt; pwd; cat note.txt; echo \$MIKA_WORKSPACE")
        assertEquals(r.text, 0, r.exitCode)
        val ws = SandboxDirs(app).workspace("conv-a")
        val lines = r.text.trim().lines()
        // Both sides are canonicalised so a symlinked files dir still compares equal.
        assertEquals(ws.canonicalPath, File(lines[0]).canonicalPath)
        assertEquals("hello", lines[1])
        assertEquals("hello\n", File(ws, "note.txt").readText())
        // A cwd outside /workspace is refused before anything runs.
        val e = runCatching { runBlocking { sandbox.run("conv-a", listOf("/bin/sh", "-c", "true"), "/etc", 5_000) {} } }
        assertEquals("path_outside_workspace", (e.exceptionOrNull() as SandboxError).code)
    }

    @Test
    fun exitCodesOfTimeoutKillAndOwnFailures() {
        app.sandboxState.networkAllowed = true
        val sandbox = readySandbox()
        // A 1 s limit against a 30 s sleep must end with 124 and timedOut, keep the output written
        // before the kill, and return well before the sleep would finish.
        val slow = sh(sandbox, "conv-b", "echo started; sleep 30", timeoutMs = 1_000)
        assertEquals(124, slow.exitCode)
        assertTrue(slow.timedOut)
        assertTrue(slow.text.contains("started"))
        assertTrue(slow.durationMs < 15_000)
        // A command killed by SIGKILL reports 137 as cancelled, not as a timeout.
        val killed = sh(sandbox, "conv-b", "kill -9 \$\$")
        assertEquals(137, killed.exitCode)
        assertTrue(killed.cancelled)
        assertFalse(killed.timedOut)
        // A script's own 124 and 125 are plain exit codes.
        val own124 = sh(sandbox, "conv-b", "exit 124")
        assertEquals(124, own124.exitCode)
        assertFalse(own124.timedOut)
        // 125 with earlier output is likewise passed through unchanged.
        assertEquals(125, sh(sandbox, "conv-b", "echo oops; exit 125").exitCode)
    }

    @Test
    fun networkSwitchFollowsIntoStatusAndCommands() {
        val state = app.sandboxState
        val sandbox = readySandbox()
        state.networkAllowed = true
        // The status follows the flag at once, carrying the current switch value in Ready.
        assertEquals(SandboxStatus.Ready(true), state.status.value)
        assertTrue(sh(sandbox, "conv-c", "true").network)
        state.networkAllowed = false
        assertEquals(SandboxStatus.Ready(false), state.status.value)
        assertFalse(state.networkAllowed)
        // A null isolationIssue means commands still run with network off; otherwise every command
        // is refused with the isolation code.
        if (state.isolationIssue == null) {
            val off = sh(sandbox, "conv-c", "cat /proc/net/dev | wc -l")
            assertEquals(off.text, 0, off.exitCode)
            assertFalse(off.network)
            // Only the loopback device is left: two header lines and lo.
            assertEquals("3", off.text.trim())
        } else {
            val e = runCatching { sh(sandbox, "conv-c", "true") }.exceptionOrNull() as SandboxError
            assertEquals("sandbox_network_isolation_unavailable", e.code)
        }
    }

    @Test
    fun usageClearAndReset() {
        app.sandboxState.networkAllowed = true
        val sandbox = readySandbox()
        // Exactly 5000 zero bytes, so the workspace's reported size must be exactly 5000.
        sh(sandbox, "idle-ws", "head -c 5000 /dev/zero > big.bin")
        // A link that a command leaves in its workspace is removed, not followed out of it.
        val outside = File(app.filesDir, "outside").apply { mkdirs() }
        File(outside, "keep.txt").writeText("kept")
        sh(sandbox, "idle-ws", "ln -s ${outside.path} link")
        sh(sandbox, "busy-ws", "head -c 100 /dev/zero > small.bin")
        val dirs = SandboxDirs(app)
        // The reader is given the app's conversation list and a busy list holding only busy-ws.
        val reader = SandboxUsageReader(dirs, { app.conversations.list() }, { listOf("busy-ws") })
        val usage = reader.load()
        assertEquals(listOf("idle-ws", "busy-ws"), usage.workspaces.map { it.workspace })
        assertEquals(5000L, usage.workspaces[0].bytes)
        assertTrue(usage.workspaces[1].busy)
        // Clearing empties idle-ws and removes its link without deleting keep.txt through it;
        // busy-ws keeps small.bin because it is busy.
        runBlocking { usage.workspaces.forEach { reader.clearWorkspace(it) } }
        assertFalse(File(dirs.workspace("idle-ws"), "big.bin").exists())
        assertTrue(File(outside, "keep.txt").exists())
        assertTrue(File(dirs.workspace("busy-ws"), "small.bin").exists())
        // Reset drops the runtime and prepares it again; workspaces stay.
        File(dirs.rootfs, "etc/marker").writeText("x")
        var done = false
        // The callback sets done; afterwards the sandbox is Ready again, the marker is gone and
        // workspace files remain.
        runBlocking { com.pelberio.mika.ui.resetSandbox(app) { done = true } }
        assertTrue(done)
        assertTrue(app.sandboxState.status.value is SandboxStatus.Ready)
        assertFalse(File(dirs.rootfs, "etc/marker").exists())
        assertTrue(File(dirs.workspace("busy-ws"), "small.bin").exists())
    }
}
