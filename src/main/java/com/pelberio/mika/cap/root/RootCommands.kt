/*
 * Runs a shell command through su and turns the outcome into a RootRun. After checking the allowed
 * flag and the su path, it starts su with a generated script and drains stdout and stderr on two
 * daemon threads. It then waits up to the timeout, always stops the process, and collects both
 * outputs. The marker at the start of stdout separates "su ran the script" from a refusal or
 * silence. Every refusal path reports through `refused` before returning.
 */
package com.pelberio.mika.cap.root

import android.os.SystemClock
import android.util.Base64
import com.pelberio.mika.core.cap.root.RootCommandClass
import com.pelberio.mika.core.cap.root.RootPort
import com.pelberio.mika.core.cap.root.RootRun
import com.pelberio.mika.core.shell.RootCommandSession
import com.pelberio.mika.core.shell.SuAnswer
import com.pelberio.mika.core.shell.SuProbe
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Runs a shell command on the host through root for RootPort. The command is passed
// to su base64-encoded inside a small script, so its quoting survives unchanged.
class RootCommands(
    private val su: () -> String?,
    private val allowed: () -> Boolean,
    private val refused: (SuAnswer?) -> Unit,
) : RootPort {
    override suspend fun run(command: String, timeoutMs: Long): RootRun = runInterruptible(Dispatchers.IO) {
        // When the gate says no, nothing is spawned and `refused` is not called.
        if (!allowed()) return@runInterruptible RootRun.Denied
        // A null su path means root is unavailable, which is reported as `refused(null)`.
        val sh = su() ?: run {
            refused(null)
            return@runInterruptible RootRun.Unavailable
        }
        val start = SystemClock.elapsedRealtime()
        // Any failure to start the su process, such as an IOException, counts as a denial.
        val p = runCatching { ProcessBuilder(SuProbe.rootArgs(sh, script(command))).start() }
            .getOrElse {
                refused(SuAnswer.Denied)
                return@runInterruptible RootRun.Denied
            }
        // Both pipes are read at the same time while waitFor runs, so a full pipe cannot stall the
        // process.
        val out = onThread { drain(p.inputStream) }
        val err = onThread { drain(p.errorStream) }
        val exited = try {
            // waitFor returns false on timeout; the finally block still stops the process if the
            // wait is interrupted by cancellation.
            p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Close stdin and give the process a grace period before killing it.
            stopProcess(p)
        }
        // The duration includes stopProcess. For example, with a 5000 ms timeout and a process
        // that ignores stdin closing, this is about 7000 ms.
        val durationMs = SystemClock.elapsedRealtime() - start
        // The readers are awaited only after the process is stopped, when its pipes can reach end
        // of stream.
        val (stdout, stdoutDropped) = awaitOutput(out)
        val (stderr, stderrDropped) = awaitOutput(err)
        // No marker: su refused the script (it exited) or never answered (timed out).
        if (!stdout.startsWith(MARK)) {
            // Exited without a marker means Denied; timed out without a marker means NoAnswer.
            val answer = if (exited) SuAnswer.Denied else SuAnswer.NoAnswer
            refused(answer)
            return@runInterruptible if (answer == SuAnswer.NoAnswer) RootRun.NoAnswer else RootRun.Denied
        }
        // The exit code is -1 when the run timed out. The marker and the newline echo adds after
        // it are stripped from stdout.
        RootRun.Done(
            exitCode = if (exited) p.exitValue() else -1,
            timedOut = !exited,
            stdout = stdout.removePrefix(MARK).removePrefix("\n"),
            stderr = stderr,
            truncatedBytes = stdoutDropped + stderrDropped,
            durationMs = durationMs,
        )
    }

    /**
     * Waits at most STOP_GRACE_MS in total and then force-kills the process. Interrupts during the
     * wait are recorded instead of ending it early.
     */
    private fun stopProcess(p: Process) {
        runCatching { p.outputStream.close() }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_GRACE_MS)
        var interrupted = false
        try {
            while (p.isAlive) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) {
                    p.destroyForcibly()
                    break
                }
                try {
                    // Waits only for the time left, so repeated interrupts cannot stretch the
                    // deadline.
                    if (p.waitFor(remaining, java.util.concurrent.TimeUnit.NANOSECONDS)) break
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            // Restores the interrupt status swallowed in the loop so callers still see it.
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    // The marker is echoed first, so its absence from stdout shows that su never ran the script.
    private fun script(command: String): String {
        // NO_WRAP keeps the base64 text on one line, so echo receives it as one unquoted word with
        // no characters the shell treats specially.
        val encoded = Base64.encodeToString(command.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // Read-only commands run with PATH limited to /system/bin.
        val readOnly = RootCommandClass.classify(command) == RootCommandClass.Kind.ReadOnly
        val pathSetup = if (readOnly) "export PATH=/system/bin; " else ""
        // The decoded command is put in the shell variable c before the shared script text is
        // appended.
        return pathSetup + "echo $MARK; c=\"\$(echo $encoded | base64 -d)\"; " + RootCommandSession.androidScript
    }

    // Waits at most two seconds for a reader; a reader that fails or times out yields empty output.
    private fun awaitOutput(output: CompletableFuture<Pair<String, Long>>): Pair<String, Long> =
        try {
            // If a reader is still blocked after two seconds, its output is dropped and empty text
            // is returned.
            output.get(2L, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // Interruption is rethrown so cancellation propagates instead of looking like empty
            // output.
            throw e
        } catch (_: Exception) {
            "" to 0L
        }

    // Runs [block] on a daemon thread and completes the future with its result or failure.
    private fun <T> onThread(block: () -> T): CompletableFuture<T> =
        CompletableFuture<T>().apply {
            Thread({
                // Completes the future with the block's value, or with its exception on failure.
                runCatching { block() }.fold(this::complete, this::completeExceptionally)
            }, "mika-root").apply { isDaemon = true }.start()
        }

    // Read to the end; only {MAX_BYTES} is kept. A read error ends the loop.
    private fun drain(stream: InputStream): Pair<String, Long> {
        val buf = ByteArrayOutputStream()
        var dropped = 0L
        val chunk = ByteArray(8192)
        while (true) {
            // A read exception is treated like end of stream.
            val n = runCatching { stream.read(chunk) }.getOrDefault(-1)
            if (n < 0) break
            // Reading continues past the cap so the process never blocks on a full pipe. For
            // example, with 1,048,000 bytes kept and n = 8192, keep is 576 and dropped grows by
            // 7616.
            val keep = minOf(n, MAX_BYTES - buf.size())
            if (keep > 0) buf.write(chunk, 0, keep)
            dropped += n - keep
        }
        return buf.toString(Charsets.UTF_8.name()) to dropped
    }

    private companion object {
        const val MARK = "__mika_root_ok__"
        /**
         * The cap applies to each stream separately, so up to 1 MiB each for stdout and stderr.
         */
        const val MAX_BYTES = 1_048_576
        const val STOP_GRACE_MS = 2_000L
    }
}
