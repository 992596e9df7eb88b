/*
 * Starts a shell process with a fully controlled environment and merged output. It publishes the
 * running process through a shared AtomicReference.
 */
package com.pelberio.mika.cap.sandbox

import java.util.concurrent.atomic.AtomicReference

// Starts the shell with exactly [env] as its environment and stderr merged into
// stdout, and records the process in [started].
internal suspend fun startShellProcess(
    cmd: List<String>,
    started: AtomicReference<Process>,
    env: Map<String, String>,
): Process {
    val builder = ProcessBuilder(cmd).redirectErrorStream(true)
    // Clearing the environment first means no variables are inherited from the app process.
    builder.environment().clear()
    builder.environment().putAll(env)
    val process = builder.start()
    // The reference is set only after a successful start; if start throws, it is left unchanged.
    started.set(process)
    return process
}
