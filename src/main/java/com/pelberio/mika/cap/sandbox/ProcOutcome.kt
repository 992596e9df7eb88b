/*
 * How a launched sandbox process ended (exit code, kept output, dropped byte count, whether the
 * outer limit killed it, run time), and the collector that keeps the first and last part of a
 * process's output while counting what falls between.
 */
package com.pelberio.mika.cap.sandbox

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal class ProcOutcome(
    val exitCode: Int,
    val output: ByteArray,
    val droppedBytes: Long,
    val timedOut: Boolean,
    val durationMs: Long,
)

/** Keeps up to [headMax] leading and [tailMax] trailing bytes of a stream. */
internal class OutputCollector(
    private val headMax: Int = 128 * 1024,
    private val tailMax: Int = 128 * 1024,
) {
    private val head = ByteArrayOutputStream()
    private val tail = ByteArray(tailMax)
    private var tailStart = 0
    private var tailLen = 0
    private var dropped = 0L

    /** Reads [input] to its end. */
    fun drain(input: InputStream) {
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            add(buffer, n)
        }
    }

    @Synchronized
    private fun add(bytes: ByteArray, n: Int) {
        var off = 0
        val toHead = minOf(n, headMax - head.size())
        if (toHead > 0) {
            head.write(bytes, 0, toHead)
            off = toHead
        }
        for (i in off until n) {
            if (tailLen == tailMax) {
                tailStart = (tailStart + 1) % tailMax
                tailLen--
                dropped++
            }
            tail[(tailStart + tailLen) % tailMax] = bytes[i]
            tailLen++
        }
    }

    /** The kept bytes so far and the number dropped between head and tail. */
    @Synchronized
    fun snapshot(): Pair<ByteArray, Long> {
        val out = ByteArrayOutputStream(head.size() + tailLen)
        out.write(head.toByteArray())
        for (i in 0 until tailLen) out.write(tail[(tailStart + i) % tailMax].toInt())
        return out.toByteArray() to dropped
    }
}
