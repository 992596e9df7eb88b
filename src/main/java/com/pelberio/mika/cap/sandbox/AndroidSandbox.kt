/*
 * Shared limits, timeouts and exit codes for sandbox runs, plus a single-threaded launcher
 * dispatcher and a helper that stops a process. Processes started on the launcher thread can be
 * stopped with stopNow. It first closes stdin and asks politely, then kills forcibly if needed,
 * spending up to two grace waits.
 */
package com.pelberio.mika.cap.sandbox

import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

private const val TAG = "AndroidSandbox"

/**
 * 500 MiB, computed as 500 × 1024 × 1024 bytes.
 */
private const val MIN_FREE_BYTES = 500L * 1024 * 1024

private const val SIZE_CACHE_MS = 60_000L
private const val DESTROY_GRACE_MS = 3_000L
private const val READER_GRACE_MS = 2_000L
private const val TIMEOUT_SLACK_MS = 500L
private const val EXIT_TIMEOUT = 124
/**
 * 128 plus signal number 9, following the shell convention for a process killed by SIGKILL.
 */
private const val EXIT_SIGKILL = 128 + 9
private const val EXIT_LAUNCHER_ERROR = 125
private const val FALLBACK_GRACE_MS = 10_000L

/**
 * The share limits are 500 MiB and 20 files.
 */
const val SHARE_MAX_BYTES = 500L * 1024 * 1024
const val SHARE_MAX_FILES = 20

val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")

// Single daemon thread that starts sandbox processes.
internal val launcherThread =
    Executors
        .newSingleThreadExecutor { r -> Thread(r, "mika-sandbox-launcher").apply { isDaemon = true } }
        .asCoroutineDispatcher()

// Closes stdin, asks the process to exit and kills it if it is still alive after the grace period.
internal fun stopNow(p: Process) {
    runCatching { p.outputStream.close() }
    p.destroy()
    // The first wait gives the process DESTROY_GRACE_MS to exit after destroy.
    if (!p.waitFor(DESTROY_GRACE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        p.destroyForcibly()
        // The second wait after the forced kill is also bounded, and its result is ignored.
        p.waitFor(DESTROY_GRACE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
}
