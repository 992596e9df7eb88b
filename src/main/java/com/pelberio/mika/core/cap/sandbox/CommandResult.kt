/*
 * How one sandbox command ended: its exit code, whether it hit the time limit or was cancelled,
 * how long it ran, its combined output and how many output bytes were dropped, and whether it had
 * network access.
 */
package com.pelberio.mika.core.cap.sandbox

/** The outcome of [SandboxPort.run]; [exitCode] is 124 on a timeout. */
data class CommandResult(
    val exitCode: Int,
    val timedOut: Boolean,
    val cancelled: Boolean,
    val durationMs: Long,
    val text: String,
    val droppedBytes: Long,
    val network: Boolean,
)
