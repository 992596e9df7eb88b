/*
 * The audio diagnostics kept with a call record: how much caller audio reached the voice
 * service, how much reply audio was queued, written and accepted by the helper, and the stalls the
 * helper saw. supportSummary() renders it as plain text for a support request; it holds counts
 * only, never audio or text.
 */
package com.pelberio.mika.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallAudioReport(
    val inputFrames: Long = 0L,
    val inputSilentFrames: Long = 0L,
    val events: Long = 0L,
    val outputQueuedBytes: Long = 0L,
    val outputPeakQueuedBytes: Long = 0L,
    val outputWrittenBytes: Long = 0L,
    val outputRejected: Long = 0L,
    val shellUpBytes: Long = -1L,
    val shellWriteZeroCount: Long = -1L,
    val shellWriteZeroMaxMs: Long = -1L,
    val shellLastWriteAgeMs: Long = -1L,
    val shellPlaybackHeadFrames: Long = -1L,
    val shellFlushMaxMs: Long = -1L,
    val shellClientSilencedMaxMs: Long = -1L,
) {
    fun supportSummary(): String = buildString {
        append("input frames=").append(inputFrames).append(" silent=").append(inputSilentFrames).append('\n')
        append("events=").append(events).append('\n')
        append("output queued=").append(outputQueuedBytes).append(" peak=").append(outputPeakQueuedBytes)
            .append(" written=").append(outputWrittenBytes).append(" rejected=").append(outputRejected).append('\n')
        append("shell up=").append(shellUpBytes).append(" zeroWrites=").append(shellWriteZeroCount)
            .append(" zeroMaxMs=").append(shellWriteZeroMaxMs).append(" lastWriteAgeMs=").append(shellLastWriteAgeMs)
            .append(" headFrames=").append(shellPlaybackHeadFrames).append(" flushMaxMs=").append(shellFlushMaxMs)
            .append(" silencedMaxMs=").append(shellClientSilencedMaxMs)
    }
}
