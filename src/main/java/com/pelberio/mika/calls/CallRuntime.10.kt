/*
 * Manages the live state of phone calls and connects an AI voice session to a call's audio. The
 * state is shared: the tracked calls, the current shell helper, the active Work, and the last
 * audio-readiness result. probeAudio asks the helper on the IO dispatcher whether call audio can
 * be reached, and publishes the answer only if nothing changed while it waited. runAudio takes a
 * call through the mute, channel-open and timed PCM-bridge stages. After every suspension it
 * checks again that the call, helper and mute are unchanged, and it hangs up when the call reaches
 * its time limit.
 */
package com.pelberio.mika.calls

import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.telecom.Call
import android.telecom.TelecomManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class CallRuntime(
    private val app: MikaApp,
    private val settings: CallSettings,
    private val notifications: CallNotifications
) {
    /**
     * Carries a user-facing reason. runAudio throws it to give up on connecting audio.
     */
    private class CallProblem(message: String) : Exception(message)

    private companion object {
        /**
         * A call that is still disconnecting already counts as disconnected.
         */
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        // Incoming calls whose number is not presented yield no number.
        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            // Only tel: handles produce a number, and CallPolicy.incomingNumber normalizes the
            // part after the scheme. Any other scheme yields null.
            return details.handle
                ?.takeIf { it.scheme == "tel" }
                ?.schemeSpecificPart
                ?.let { CallPolicy.incomingNumber(it) }
        }
    }

    /**
     * Records how far runAudio has got. It sets MUTE_ACQUIRE, SHELL_OPEN, PCM_BRIDGE and then
     * RELEASE, in that order.
     */
    internal enum class MediaStage {
        PREFLIGHT,
        VOLC_CONNECT,
        TELECOM_CONNECT,
        MUTE_ACQUIRE,
        SHELL_OPEN,
        PCM_BRIDGE,
        RELEASE
    }

    /**
     * Insertion-ordered, so iteration follows the order in which calls were first tracked.
     */
    private val tracked = linkedMapOf<Call, Tracked>()
    private var shell: IMikaShell? = null
    private var work: Work? = null
    private var audioReady = false
    private var audioDetail: String? = null
    /**
     * Each probe takes a new value, so probeAudio can tell which probe is the newest.
     */
    private var probeEpoch = 0

    private fun acquireCallWakeLock(
        w: Work,
        timeoutMs: Long = CallStandbyPolicy.activeWakeBudgetMs(w.config.maxCallSeconds)
    ) {
        // Any earlier lock is dropped first, so a second acquire replaces it instead of leaving it
        // held.
        releaseCallWakeLock(w)
        runCatching {
            val lock = app.getSystemService(PowerManager::class.java)?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Mika:ActiveCall"
            ) ?: return
            // Without reference counting, one release frees the lock no matter how often it was
            // acquired.
            lock.setReferenceCounted(false)
            w.wakeLock = lock
            // The timeout frees the lock even if release never runs. The default budget comes from
            // maxCallSeconds.
            lock.acquire(timeoutMs)
        }.onFailure { debugMediaException(w, it) }
    }

    private fun releaseCallWakeLock(w: Work) {
        val lock = w.wakeLock ?: return
        // The field is cleared before releasing, so a repeat call returns early.
        w.wakeLock = null
        runCatching { if (lock.isHeld) lock.release() }.onFailure { debugMediaException(w, it) }
    }

    internal suspend fun probeAudio(): Boolean {
        val helper = shell ?: return false
        val mode = settings.state.value.audioMode
        // Example: probe A takes epoch 1 and probe B takes epoch 2. If A finishes last, it skips
        // publishing but still returns its own result.
        val epoch = ++probeEpoch
        val response: Bundle? = withContext(Dispatchers.IO) { runProbe(helper, app, mode) }
        // The result is dropped if the helper or audio mode changed during the IO call.
        if (helper !== shell || mode != settings.state.value.audioMode) return false
        val ready = response?.getBoolean("ready") == true
        // Only the newest probe updates the published state.
        if (epoch == probeEpoch) {
            audioReady = ready
            audioDetail = when {
                ready -> "音频路径具备运行条件，仍需双向实机验证"
                else -> response?.getString("reason")?.take(160)?.ifBlank { null } ?: "内置助手无法检测电话音频"
            }
            publish()
        }
        return ready
    }

    private suspend fun runAudio(
        w: Work,
        helper: IMikaShell,
        session: VolcRealtimeSession
    ) {
        val greetingPlan = CallPolicy.spokenGreeting(w.config.greeting, w.task != null)
        val connectedNotice = app.getString(
            if (greetingPlan.isBlank()) R.string.calls_notification_connected_waiting
            else R.string.calls_notification_connected
        )
        // show returns false when the notification can't be posted, and the || then throws.
        notifications.show(
            w.id,
            app.getString(R.string.calls_notification_connecting_audio),
            false
        ) || throw CallProblem("电话通知不可用，已交还系统")
        val seedTrack = w.track
        val connectedTrack = seedTrack
            ?: throw CallProblem("通话已结束")
        // The call, its suppression and the helper are checked before muting.
        if (!sameActiveMuteTarget(w, connectedTrack) || connectedTrack.suppressed || shell !== helper) {
            throw CallProblem("通话状态已变更，AI 未接入音频")
        }
        w.mediaStage = MediaStage.MUTE_ACQUIRE
        val mute = acquireTelecomMute(w, connectedTrack)
        // Acquiring the mute suspends, so everything is checked again, including that calls are
        // enabled and the mute is confirmed.
        if (!sameActiveMuteTarget(w, connectedTrack) || connectedTrack.suppressed || shell !== helper ||
            !settings.state.value.enabled ||
            !mute.isConfirmed(connectedTrack.service.telecomMuted, microphoneMuted())
        ) {
            throw CallProblem("通话状态或静音已变更，AI 未接入音频")
        }
        w.mediaStage = MediaStage.SHELL_OPEN
        w.audioHelper = helper
        // NonCancellable keeps cancellation from cutting the channel open short. audioHelper is
        // set before the open begins.
        val openedOrJoined = withContext(NonCancellable + Dispatchers.IO) { openChannel(helper, app, w) }
        if (!sameActiveMuteTarget(w, connectedTrack) || connectedTrack.suppressed || shell !== helper ||
            !settings.state.value.enabled ||
            !mute.isConfirmed(connectedTrack.service.telecomMuted, microphoneMuted())
        ) {
            throw CallProblem("通话状态或静音已变更，未发送语音")
        }
        // Remaining time budget. Example: maxCallSeconds 300 with 20 s already active gives
        // 280_000 ms, with a floor of 1 ms.
        val bridgeTimeoutMs = w.config.maxCallSeconds * 1000L -
            (SystemClock.elapsedRealtime() - w.activeElapsed)
        w.mediaStage = MediaStage.PCM_BRIDGE
        withTimeoutOrNull(bridgeTimeoutMs.coerceAtLeast(1L)) {
            runBridge(
                openedOrJoined,
                session,
                greetingPlan,
                w,
                app,
                connectedNotice,
                helper,
                connectedTrack,
                mute
            )
        }
        // Reached when the bridge returns or times out. A wrap-up already in progress takes
        // precedence.
        if (w.stopReason.value == "通话已收尾，正在结束通话") return
        if (!w.stopReason.record("已达到 AI 通话时长上限")) return
        w.mediaStage = MediaStage.RELEASE
        w.session?.close()
        // The call is hung up only if audio was restored and this Work is still the current one.
        val audioRestored = restoreAudio(w)
        w.aiActive = false
        w.bridging = false
        if (audioRestored && work === w && !connectedTrack.suppressed &&
            sameActiveMuteTarget(w, connectedTrack)
        ) {
            val disconnected = runCatching { connectedTrack.call.disconnect() }.isSuccess
            // Waits up to 5 s for the end, then checks once more.
            val verified = disconnected && (
                waitFor(5_000) { confirmedEnded(connectedTrack) } ||
                    confirmedEnded(connectedTrack)
            )
            val reason = if (disconnected) {
                if (verified) "达到时长上限，Android 已挂断" else "达到时长上限，Android 未确认挂断，已交还系统"
            } else "达到时长上限，Android 未确认挂断，已交还系统"
            // Replaces the generic time-limit reason with how the hang-up turned out.
            w.stopReason.refine("已达到 AI 通话时长上限", reason)
        }
    }
}
