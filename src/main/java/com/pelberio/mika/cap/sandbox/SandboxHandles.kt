/*
 * The app-side handles behind SandboxProcess and SandboxShell: each wraps a launched Process and
 * its lease on the sandbox tree. Closing one stops the process (in the background, since stopping
 * may wait for it) and gives the lease back.
 */
package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import com.pelberio.mika.core.cap.sandbox.SandboxShell
import com.pelberio.mika.core.workspace.SandboxTree
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible

internal class SandboxProcessHandle(
    private val process: Process,
    private val lease: SandboxTree.Lease,
) : SandboxProcess {
    override val stdin: OutputStream get() = process.outputStream
    override val stdout: InputStream get() = process.inputStream

    override suspend fun await(): Int =
        runInterruptible(Dispatchers.IO) { process.waitFor() }.also { lease.close() }

    override fun close() {
        thread(isDaemon = true, name = "mika-sandbox-stop") { stopNow(process) }
        lease.close()
    }
}

internal class SandboxShellHandle(
    private val shell: Process,
    private val exitCode: CompletableDeferred<Int>,
    override val revoked: StateFlow<Boolean>,
    private val sizeFile: File,
) : SandboxShell {
    override val output: InputStream get() = shell.inputStream

    override fun write(bytes: ByteArray) {
        shell.outputStream.write(bytes)
        shell.outputStream.flush()
    }

    /** Rewrites the size file; it is gone once the shell has ended. */
    override fun resize(cols: Int, rows: Int) {
        synchronized(sizeFile) {
            if (sizeFile.exists()) sizeFile.writeText("${cols.coerceIn(1, 1000)} ${rows.coerceIn(1, 1000)}")
        }
    }

    override suspend fun await(): Int = exitCode.await()

    override fun close() {
        thread(isDaemon = true, name = "mika-terminal-stop") { stopNow(shell) }
    }
}
