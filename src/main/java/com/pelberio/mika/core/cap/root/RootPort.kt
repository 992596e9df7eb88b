/*
 * The port through which the root capability runs one shell command as root, and the ways such a
 * run can end: refused by the app's gate or by su, root missing, su silent, or a finished run with
 * its exit code and both outputs.
 */
package com.pelberio.mika.core.cap.root

/** Runs shell commands with root rights. */
interface RootPort {
    suspend fun run(command: String, timeoutMs: Long): RootRun
}

/** The outcome of one [RootPort.run]. */
sealed interface RootRun {
    /** Root control is switched off, or su refused the command. */
    data object Denied : RootRun

    /** No su binary was found. */
    data object Unavailable : RootRun

    /** su never answered within the timeout. */
    data object NoAnswer : RootRun

    /** The command ran; [exitCode] is -1 when it was stopped at the timeout. */
    data class Done(
        val exitCode: Int,
        val timedOut: Boolean,
        val stdout: String,
        val stderr: String,
        val truncatedBytes: Long,
        val durationMs: Long,
    ) : RootRun
}
