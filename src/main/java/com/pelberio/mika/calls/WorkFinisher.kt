/*
 * Tears down one call's work: closes the media session, restores audio, and always releases the
 * wake lock. For a wrapping-up stop reason, it waits for Android to confirm the hang-up and
 * refines that reason. It appends a record only if a telecom action was issued, and clears shared
 * runtime state only while this work is still current. It then completes the work's result and
 * cleaned deferreds.
 */
package com.pelberio.mika.calls

import android.util.Log
import com.pelberio.mika.BuildConfig
import kotlinx.coroutines.launch

internal class WorkFinisher(
    private val runtime: CallRuntime,
    private val work: CallRuntime.Work
) {
    suspend fun finish(): Boolean {
        work.mediaStage = CallRuntime.MediaStage.RELEASE
        runCatching { work.session?.close() }.onFailure { runtime.debugMediaException(work, it) }
        // The finally releases the wake lock even when restoreAudio throws, though the exception
        // then skips everything below.
        val restored = try {
            runtime.restoreAudio(work)
        } finally {
            runtime.releaseCallWakeLock(work)
        }
        if (work.stopReason.value == "通话已收尾，正在结束通话") {
            val track = work.track
            val ended = track?.let {
                // Checks once, polls for up to 5000 ms, then checks a final time; a null track
                // counts as not ended.
                runtime.confirmedEnded(it) ||
                    runtime.waitFor(5_000) { runtime.confirmedEnded(it) } ||
                    runtime.confirmedEnded(it)
            } == true
            work.stopReason.refine(
                "通话已收尾，正在结束通话",
                if (ended) "通话已收尾，Android 已挂断" else "通话已收尾，Android 未确认挂断，已交还系统"
            )
        }
        val finalReason = work.stopReason.value ?: "AI 已退出，电话由系统处理"
        if (BuildConfig.DEBUG) work.mediaCounters.playbackDiagnostic()?.let { Log.d("MikaCallMedia", "playback $it") }
        work.track?.takeIf { work.telecomActionIssued }?.let { track ->
            val record = CallRecord(
                id = work.id,
                number = track.number,
                direction = work.direction,
                startedAtMs = work.activeAt ?: track.createdAt,
                endedAtMs = System.currentTimeMillis(),
                result = finalReason,
                transcript = work.transcript.toList(),
                task = work.task,
                audioReport = work.mediaCounters.recordReport()
            )
            // Launched on the runtime scope, so finish does not wait for the record to be stored.
            runtime.scope.launch { runtime.records.append(record) }
        }
        // A newer work may already have replaced this one; only the current work resets shared
        // state.
        if (runtime.work === work) {
            runtime.lockedDial?.takeIf { it.ticket == work.lockedDialTicket }?.let {
                runtime.finishLockedDial(it, finalReason, cancelUnplacedWork = false)
            }
            runtime.work = null
            runtime.detail = if (restored) finalReason else "$finalReason；音频恢复尚未确认"
            if (work.lockedDialTicket != null) runtime.lockedDialDetail = runtime.detail
            runtime.stopBackgroundStandbyIfUnneeded()
            if (work.telecomActionIssued) {
                if (work.track?.phase == CallPhase.ACTIVE) runtime.notifications.handoff() else runtime.notifications.clear()
            } else {
                runtime.notifications.clear()
            }
            runtime.publish()
        }
        work.result.complete(runtime.fail(if (restored) finalReason else "$finalReason；音频恢复尚未确认"))
        // complete returns false if cleaned was already completed, so a repeated finish reports
        // false.
        return work.cleaned.complete(restored)
    }
}
