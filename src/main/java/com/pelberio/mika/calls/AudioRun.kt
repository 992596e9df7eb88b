/*
 * Runs one call's two-way audio bridge alongside a watchdog coroutine that polls the shell's call
 * audio stats. While the AI is inactive, the watchdog polls every 350 ms until audio has started.
 * It then shows the call notification, marks the work active, completes an incoming call's result
 * and publishes the state. After that it polls every 1500 ms to detect a stall. A failure thrown
 * by the watchdog fails the coroutineScope, which cancels the bridge, and the bridge finishing
 * cancels the watchdog.
 */
package com.pelberio.mika.calls

import android.os.SystemClock
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AudioRun(
    private val channel: CallPcmBridge,
    private val session: VolcRealtimeSession,
    private val greeting: String,
    private val work: CallRuntime.Work,
    private val runtime: CallRuntime,
    private val notification: String,
    private val helper: IMikaShell,
    private val target: CallRuntime.Tracked,
    private val mute: TelecomMuteLease
) {
    suspend fun run() = coroutineScope {
        val watchdog = launch {
            var lastDown = -1L
            var stable = 0
            delay(if (work.aiActive) 1500L else 350L)
            while (true) {
                val stats = withContext(Dispatchers.IO) {
                    // A failed binder call becomes null, which the next check treats the same as
                    // audio having stopped.
                    runCatching { helper.callAudioStats(work.audioOwner) }.getOrNull()
                }
                if (stats == null || !stats.getBoolean("active")) {
                    throw CallMediaFailure(
                        shellAudioStopDiagnostic(stats?.getString("reason"))
                            ?: "设备已停止双向音频，电话由系统处理"
                    )
                }
                val down = stats.getLong("downBytes")
                if (!work.aiActive) {
                    // Start detection takes both byte counters and the greeting. If it stays
                    // false, the 7-second deadline below applies.
                    if (callAudioHasStarted(greeting, down, stats.getLong("upBytes"))) {
                        // The notification must be shown before the work is marked active, so a
                        // call without a working notification is handed back instead of being
                        // bridged.
                        if (!runtime.notifications.show(work.id, notification, false)) {
                            throw CallRuntime.CallProblem("电话通知不可用，已交还系统")
                        }
                        work.aiActive = true
                        runtime.detail = notification
                        if (work.direction == CallDirection.INCOMING) {
                            // Only incoming calls complete their result here, and the message
                            // depends on whether a greeting will be spoken.
                            work.result.complete(
                                runtime.ok(
                                    if (greeting.isBlank()) {
                                        "Android 已接听，AI 正在等待对方说话"
                                    } else {
                                        "Android 已接听，双向音频桥已开始传输"
                                    }
                                )
                            )
                        }
                        runtime.publish()
                    } else if (
                        SystemClock.elapsedRealtime() - work.activeElapsed >= 7000L
                    ) {
                        throw CallMediaFailure("双向音频未能及时建立，电话由系统处理")
                    }
                } else {
                    // Consecutive polls without new downstream bytes count as a stall; progress resets the count.
                    stable = if (lastDown == down) stable + 1 else 0
                    // For example, with downBytes reading 500, 500, 500, stable becomes 1 and then
                    // 2, so the third reading throws about 3 s after progress stopped.
                    if (stable >= 2) {
                        throw CallMediaFailure("运营商音频输入无进展，电话由系统处理")
                    }
                }
                // This is also updated during the start phase, so the first active poll compares
                // against the last pre-active reading.
                lastDown = down
                delay(if (work.aiActive) 1500L else 350L)
            }
        }
        try {
            // In each callback, the && chain short-circuits. The call is disconnected only after
            // every check passes, and the stop reason is recorded only if the disconnect
            // succeeded.
            channel.run(
                session = session,
                greeting = greeting,
                counters = work.mediaCounters,
                onFinalTranscript = { role, text -> runtime.appendTranscript(work.transcript, role, text) },
                onTranscript = { role, text ->
                    if (
                        runtime.work === work &&
                        work.stopReason.value == null &&
                        target.phase == CallPhase.ACTIVE &&
                        runtime.liveCalls().singleOrNull() === target &&
                        runtime.liveTranscriptCallId == target.id &&
                        runtime.appendTranscript(runtime.liveTranscript, role, text)
                    ) {
                        // Because appendTranscript is the last check, text reaches the live
                        // transcript only while this work and target are still the single current
                        // active call.
                        runtime.publish()
                    }
                },
                awaitFarewellDrain = { fence ->
                    runtime.sameActiveMuteTarget(work, target) &&
                        !target.suppressed &&
                        runtime.work === work &&
                        runtime.awaitFarewellPlayback(helper, work, fence)
                },
                commitFarewell = {
                    !target.suppressed &&
                        work.stopReason.value == null &&
                        runtime.shell === helper &&
                        runtime.settings.state.value.enabled &&
                        runtime.sameActiveMuteTarget(work, target) &&
                        mute.isConfirmed(target.service.telecomMuted, runtime.microphoneMuted()) &&
                        runCatching { target.call.disconnect() }.isSuccess &&
                        work.stopReason.record("通话已收尾，正在结束通话")
                }
            )
        } finally {
            // Cancelling here stops polling once the bridge returns or throws, so the watchdog
            // cannot fail the scope after the call has ended.
            watchdog.cancel()
        }
    }
}

/**
 * Audio counts as started once caller audio arrives and, when a greeting is to be spoken, the
 * helper has also started playing it.
 */
private fun callAudioHasStarted(greeting: String, downBytes: Long, upBytes: Long): Boolean =
    downBytes > 0L && (greeting.isBlank() || upBytes > 0L)
