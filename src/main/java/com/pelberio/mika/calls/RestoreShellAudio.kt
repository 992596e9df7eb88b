/*
 * Closes a call's capture and playback, then has the audio helper stop call audio and feeds its
 * stats to the media counters; the helper is cleared only on confirmed restoration, so a false
 * result leaves it set.
 */
package com.pelberio.mika.calls

private fun restoreShellAudio(work: CallRuntime.Work, runtime: CallRuntime): Boolean {
    val helper = work.audioHelper
    // Each close is caught on its own, so one failure neither skips the other nor stops the helper
    // shutdown.
    try { work.capture?.close() } catch (error: Throwable) { runtime.debugMediaException(work, error) }
    try { work.playback?.close() } catch (error: Throwable) { runtime.debugMediaException(work, error) }
    work.capture = null
    work.playback = null
    if (helper == null) return true
    // True only when the shell reports audio stopped and the microphone given back.
    val restored = try {
        helper.stopCallAudio(work.audioOwner)
        helper.callAudioStats(work.audioOwner)?.let { stats ->
            run {
                // Missing stats are passed as -1, and the silenced maximum stays -1 unless
                // clientSilencedKnown is set.
                work.mediaCounters.outputShellAccepted(
                    stats.getLong("upBytes", -1L),
                    stats.getLong("upWriteZeroCount", -1L),
                    stats.getLong("upWriteZeroMaxMs", -1L),
                    stats.getLong("upLastWriteAgeMs", -1L),
                    stats.getLong("upPlaybackHeadFrames", -1L),
                    stats.getLong("upFlushMaxMs", -1L),
                    if (stats.getBoolean("clientSilencedKnown")) stats.getLong("clientSilencedMaxMs", -1L) else -1L,
                )
                !stats.getBoolean("active") && stats.getBoolean("microphoneRestored")
            }
        } ?: false
    } catch (error: Throwable) {
        runtime.debugMediaException(work, error)
        false
    }
    if (restored) work.audioHelper = null
    return restored
}
