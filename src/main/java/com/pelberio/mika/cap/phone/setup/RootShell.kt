/*
 * Low-level su access: finding the su binary, starting a process under it, and reading the uid
 * line a probe prints first. readUid throws TimeoutException when su stays silent (the user has
 * not answered its prompt) and returns null when su ends without printing a uid.
 */
package com.pelberio.mika.cap.phone.setup

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object RootShell {
    private val CANDIDATES = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/debug_ramdisk/su",
        "/system_ext/bin/su", "/product/bin/su", "/su/bin/su",
    )

    /** The path of an executable su, or null when the device has none. */
    fun su(): String? {
        val onPath = System.getenv("PATH").orEmpty().split(':').filter { it.isNotEmpty() }.map { "$it/su" }
        return (CANDIDATES + onPath).firstOrNull { File(it).let { f -> f.isFile && f.canExecute() } }
    }

    fun start(args: List<String>): Process = ProcessBuilder(args).start()

    /** The first stdout line of [proc] as a uid, waiting up to [timeoutMs]. */
    fun readUid(proc: Process, timeoutMs: Long): Int? {
        val line = CompletableFuture<String?>()
        Thread({
            runCatching { readLine(proc) }.fold(line::complete, line::completeExceptionally)
        }, "mika-su-uid").apply { isDaemon = true }.start()
        return line.get(timeoutMs, TimeUnit.MILLISECONDS)?.trim()?.toIntOrNull()
    }

    /** One line read byte by byte, so nothing after it is taken from the stream. */
    private fun readLine(proc: Process): String? {
        val input = proc.inputStream
        val out = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return out.takeIf { it.isNotEmpty() }?.toString()
            if (b == '\n'.code) return out.toString()
            out.append(b.toChar())
        }
    }
}
