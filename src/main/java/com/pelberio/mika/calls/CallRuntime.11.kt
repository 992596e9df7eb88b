/*
 * Coordinates call audio for an agent on an Android Telecom call. Before audio is attached, it
 * uses a mute lease to confirm the call microphone is muted. It polls shell audio stats until
 * farewell playback passes a fence, keeps a bounded transcript, and restores shell audio and mute
 * at the end. The Work held in `work` is compared by identity, so checks tied to a replaced Work
 * fail. All waits poll every 50 ms until a timeout.
 */
package com.pelberio.mika.calls

import android.media.AudioManager
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CallRuntime(private val app: MikaApp, private val scope: CoroutineScope) {
    private class CallProblem(message: String) : Exception(message)

    private companion object {

        /**
         * A call that is still disconnecting already counts as gone.
         */
        fun disconnected(call: Call): Boolean = call.state == Call.STATE_DISCONNECTED
            || call.state == Call.STATE_DISCONNECTING

        /** Incoming calls only expose a number when the caller allowed its presentation. */
        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            // Only `tel:` handles yield a number, which is passed through
            // CallPolicy.incomingNumber. Other schemes and missing handles give null.
            return details.handle?.takeIf { it.scheme == PhoneAccount.SCHEME_TEL }
                ?.schemeSpecificPart?.let(CallPolicy::incomingNumber)
        }
    }

    /**
     * This is the Work that currently owns the runtime. sameMuteTarget compares against it by
     * reference.
     */
    private var work: Work? = null

    /** Waits up to 10 s until the shell reports that the farewell playback has passed the fence. */
    suspend fun awaitFarewellPlayback(shell: IMikaShell, w: Work, fence: CallFarewellFence): Boolean {
        // A failed or null stats call counts as not reached. Missing numeric keys reach the fence
        // as -1.
        suspend fun reached(): Boolean {
            val stats = withContext(Dispatchers.IO) {
                runCatching { shell.callAudioStats(w.audioOwner) }.getOrNull()
            }
            return stats != null && stats.getBoolean("active") && fence.reached(
                stats.getLong("upPlaybackEpoch", -1L),
                stats.getLong("upPlaybackEpochDataBytes", -1L),
                stats.getLong("upPlaybackPrimeFrames", -1L),
                stats.getLong("upPlaybackHeadFrames", -1L),
                stats.getBoolean("upPlaybackHeadFresh"),
                stats.getBoolean("upPlaybackRouteReady"),
            )
        }
        // With a 10000 ms limit and a 50 ms delay, there are about 200 polls. On timeout the block
        // yields null, so the comparison returns false.
        return withTimeoutOrNull(10000L) {
            while (!reached()) delay(50L)
            true
        } == true
    }

    /** Keeps at most 32 trimmed lines and skips empty lines and direct repeats. */
    fun appendTranscript(lines: MutableList<CallTranscriptLine>, role: String, text: String): Boolean {
        // Text is trimmed first and then cut to 240 characters. The new line is compared with the
        // last one by equals.
        val line = CallTranscriptLine(role, text.trim().take(240))
        if (line.text.isNotEmpty() && lines.lastOrNull() != line) {
            // At 32 lines the oldest is dropped before the add, so the size stays at 32.
            if (lines.size >= 32) {
                lines.removeAt(0)
            }
            lines.add(line)
            return true
        }
        return false
    }

    private suspend fun acquireTelecomMute(w: Work, tracked: Tracked): TelecomMuteLease {
        val target = tracked
        val service = target.service
        var baseline: TelecomMuteLease? = null
        // The first wait only needs a readable baseline. It keeps polling while fromBaseline
        // returns null or the target stops qualifying.
        val known = awaitMute {
            if (sameActiveMuteTarget(w, target) && !target.suppressed) {
                baseline = TelecomMuteLease.fromBaseline(service.telecomMuted, microphoneMuted())
                baseline != null
            } else {
                false
            }
        }
        val lease = baseline?.takeIf { known }
            ?: throw CallProblem("Android \u672a\u786e\u8ba4\u539f\u6709\u901a\u8bdd\u9759\u97f3\u72b6\u6001\uff0cAI \u672a\u63a5\u5165\u97f3\u9891")
        // The lease is stored on the Work before any mute request. This lets restore logic find it
        // even if a later step throws.
        w.muteLease = lease
        if (lease.needsMuteRequest) {
            // The request is marked before it is sent, so it is recorded even when requestMute
            // returns false.
            lease.markMuteRequested()
            if (!service.requestMute(target.call, true)) {
                throw CallProblem("Android \u672a\u63a5\u53d7\u672c\u6b21\u901a\u8bdd\u9759\u97f3\u8bf7\u6c42")
            }
        }
        // The second wait checks that the lease sees the muted state, using the same target checks
        // as the first.
        val confirmed = awaitMute {
            sameActiveMuteTarget(w, target) && !target.suppressed &&
                lease.isConfirmed(service.telecomMuted, microphoneMuted())
        }
        if (!confirmed) {
            throw CallProblem("Android \u672a\u786e\u8ba4\u901a\u8bdd\u9ea6\u514b\u98ce\u9759\u97f3\uff0cAI \u672a\u63a5\u5165\u97f3\u9891")
        }
        return lease
    }

    fun sameActiveMuteTarget(w: Work, target: Tracked): Boolean =
        target.phase == CallPhase.ACTIVE && sameMuteTarget(w, target)

    /**
     * A HOLDING call still counts here, while sameActiveMuteTarget additionally requires ACTIVE.
     */
    private fun sameMuteTarget(w: Work, target: Tracked): Boolean =
        work === w && w.track === target && isCurrentCall(target, target.id) &&
            (target.phase == CallPhase.ACTIVE || target.phase == CallPhase.HOLDING) &&
            target.service.tracks(target.call)

    /**
     * Returns null when AudioManager is missing or the read throws, and that null is passed to the
     * lease.
     */
    fun microphoneMuted(): Boolean? = runCatching {
        app.getSystemService(AudioManager::class.java)?.isMicrophoneMute
    }.getOrNull()

    /** Polls [ready] for up to 2 s. */
    private suspend fun awaitMute(ready: () -> Boolean): Boolean =
        withTimeoutOrNull(2000L) {
            while (!ready()) delay(50L)
            true
        } == true

    private suspend fun shellAudioFailure(w: Work): String? = withContext(Dispatchers.IO) {
        runCatching { w.shell.callAudioStats(w.audioOwner)?.getString("failure") }.getOrNull()
    }

    /** Restores both shell audio and the Telecom mute, even when the first step fails. */
    suspend fun restoreAudio(w: Work): Boolean {
        // Both results are held in vals before the && runs. This keeps a shell failure from
        // skipping the mute restore.
        val shellRestored = restoreShellAudio(w)
        val muteRestored = restoreTelecomMute(w)
        return shellRestored && muteRestored
    }
}
