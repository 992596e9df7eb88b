/*
 * Marks the end of a farewell in the uplink playback: the playback epoch (counted in paired
 * flushes) and the PCM16 byte total queued since then. The fence is reached once the helper's
 * playback head has played every frame up to it on a fresh, routed stream.
 */
package com.pelberio.mika.calls

internal class CallFarewellFence(
    val epoch: Long,
    val bytes: Long,
    val explicit: Boolean,
) {
    fun reached(
        playbackEpoch: Long,
        epochDataBytes: Long,
        primeFrames: Long,
        headFrames: Long,
        headFresh: Boolean,
        routeReady: Boolean,
    ): Boolean {
        if (playbackEpoch != epoch || epochDataBytes < bytes || primeFrames < 0L || headFrames < 0L) return false
        // PCM16 mono: two bytes per frame; the primed silence plays before the data.
        return headFresh && routeReady && headFrames >= primeFrames + bytes / 2
    }
}
