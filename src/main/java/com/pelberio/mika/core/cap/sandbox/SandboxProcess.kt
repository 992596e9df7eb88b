/*
 * The handles to long-running programs in the sandbox: a process with its input and output
 * streams, and an interactive terminal shell that can also be resized and reports how it ended.
 */
package com.pelberio.mika.core.cap.sandbox

import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.StateFlow

/** A process started by [SandboxPort.openProcess]; closing it stops the process. */
interface SandboxProcess : AutoCloseable {
    val stdin: OutputStream
    val stdout: InputStream

    /** Waits for the process and returns its exit code. */
    suspend fun await(): Int
}

/** An interactive shell started by [SandboxPort.openShell]; closing it stops the shell. */
interface SandboxShell : AutoCloseable {
    /** The terminal's output (stdout and stderr). */
    val output: InputStream

    /** True once a sandbox reset took the shell away. */
    val revoked: StateFlow<Boolean>

    fun write(bytes: ByteArray)

    /** Tells the shell the terminal's new grid size. */
    fun resize(cols: Int, rows: Int)

    /** Waits for the shell and returns its exit code. */
    suspend fun await(): Int
}
