/*
 * Counts one call's media traffic for diagnostics: caller frames sent to the voice service
 * (and how many were pure silence), session events, reply audio queued, written or rejected, and
 * the helper's uplink figures read at the end. recordReport() freezes them into the call record.
 */
package com.pelberio.mika.calls

import java.util.concurrent.atomic.AtomicLong

internal class CallMediaCounters {
    private val inputFrames = AtomicLong()
    private val inputSilentFrames = AtomicLong()
    private val lastInputNanos = AtomicLong()
    private val events = AtomicLong()
    private val queued = AtomicLong()
    private val peakQueued = AtomicLong()
    private val written = AtomicLong()
    private val rejected = AtomicLong()
    @Volatile private var shell = LongArray(7) { -1L }

    fun inputAccepted(frame: ByteArray, nanos: Long) {
        inputFrames.incrementAndGet()
        if (frame.all { it == 0.toByte() }) inputSilentFrames.incrementAndGet()
        lastInputNanos.set(nanos)
    }

    @Suppress("UNUSED_PARAMETER")
    fun eventReceived(event: VolcRealtimeEvent) {
        events.incrementAndGet()
    }

    fun outputRejected() {
        rejected.incrementAndGet()
    }

    /** [queuedBytes] is the queue's fill after the offer. */
    fun outputQueued(queuedBytes: Int) {
        queued.addAndGet(queuedBytes.toLong())
        peakQueued.accumulateAndGet(queuedBytes.toLong(), ::maxOf)
    }

    fun outputWritten(bytes: Int) {
        written.addAndGet(bytes.toLong())
    }

    fun outputShellAccepted(
        upBytes: Long,
        writeZeroCount: Long,
        writeZeroMaxMs: Long,
        lastWriteAgeMs: Long,
        playbackHeadFrames: Long,
        flushMaxMs: Long,
        clientSilencedMaxMs: Long,
    ) {
        shell = longArrayOf(upBytes, writeZeroCount, writeZeroMaxMs, lastWriteAgeMs, playbackHeadFrames, flushMaxMs, clientSilencedMaxMs)
    }

    /** A one-line playback summary, or null when no reply audio was produced. */
    fun playbackDiagnostic(): String? {
        if (written.get() == 0L && rejected.get() == 0L) return null
        return "written=${written.get()} peak=${peakQueued.get()} rejected=${rejected.get()} shellUp=${shell[0]}"
    }

    fun recordReport(): CallAudioReport {
        val s = shell
        return CallAudioReport(
            inputFrames.get(), inputSilentFrames.get(), events.get(), queued.get(), peakQueued.get(),
            written.get(), rejected.get(), s[0], s[1], s[2], s[3], s[4], s[5], s[6],
        )
    }
}
