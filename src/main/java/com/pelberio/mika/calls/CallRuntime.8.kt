/*
 * Tracks the telecom calls reported by MikaInCallService and keeps at most one AI Work running
 * against them. Service callbacks update the tracked map, test the active work against ordered
 * cancellation rules, publish state and then try to start an automatic answer. User actions run
 * through onMain, cancel the work and wait for cleanup before they build a result. The map, the
 * work, detail and lockedDial are shared by all of these paths.
 */
package com.pelberio.mika.calls

import android.os.SystemClock
import android.telecom.Call
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CallRuntime {
    private val app: MikaApp
    private val settings: CallSettings
    private val scope: CoroutineScope

    /**
     * Insertion-ordered record per Call. Entries are added in onCallAdded and removed in
     * onCallRemoved, and callbacks from a service other than the record's own are ignored.
     */
    private val tracked: LinkedHashMap<Call, Tracked> = LinkedHashMap()

    /**
     * The single in-flight job. startWork requires it to be null, so a second work cannot begin
     * until this one is cleared.
     */
    private var work: Work? = null
    private var autoPauseWriting = false
    private var unobservedManagedCall = false
    private var detail: String? = null
    private var lockedDial: PendingLockedDial? = null
    private var lockedDialDetail: String? = null

    /**
     * Cancels a pending automatic answer for the expected call. Unlike [takeover], this does not
     * mark the call as suppressed.
     */
    suspend fun cancelAutoAnswer(expectedCallId: String?): CallActionResult = onMain {
        // Fails unless an active work has a track that is still pending auto answer and matches
        // expectedCallId.
        val active = work
        val track = active?.track
        if (active == null || track == null ||
            !isPendingAutoAnswer(active, track) ||
            !isCurrentCall(track, expectedCallId)
        ) return@onMain fail("没有可取消的这次自动接听")
        val cancelled = cancelWork("已取消本次 AI 接听")
        if (!awaitCleanup(cancelled)) {
            return@onMain fail("已取消 AI 接听，清理尚未确认")
        }
        // Checked again after the wait, because the call may have changed during cleanup. A call
        // that is still ringing gets the message that the phone keeps ringing.
        return@onMain if (isCurrentCall(track, expectedCallId) &&
            track.phase == CallPhase.RINGING
        ) ok("已取消 AI 接听，电话继续响铃")
        else ok("已取消本次 AI 接听")
    }

    /** Stops the current AI work and hands the call back to the system dialer. */
    suspend fun takeover(): CallActionResult = takeover(null)

    internal suspend fun takeover(callId: String?): CallActionResult = onMain {
        val active = work
        // A null callId stops any active work. A non-null id must equal active.id, or the call is
        // reported as ended.
        if (active == null || callId != null && callId != active.id) {
            return@onMain fail("这次 AI 通话已结束")
        }
        // Marks the call suppressed so maybeStartAutoAnswer never picks it up again.
        active.track?.suppressed = true
        val cancelled = cancelWork(
            if (active.pendingRing) "已取消本次 AI 接听"
            else "已停止 AI，通话交给系统拨号器"
        )
        if (!awaitCleanup(cancelled)) {
            return@onMain report("AI 已停止，通话音频恢复尚未确认，请查看系统电话界面")
        }
        // Prefers the detail text left by cancellation and otherwise uses a generic stopped
        // message.
        return@onMain detail?.let(::ok) ?: ok("已停止 AI")
    }

    internal fun onCallAdded(service: MikaInCallService, call: Call) {
        unobservedManagedCall = false
        // getOrPut keeps the existing record when the same call is added twice.
        tracked.getOrPut(call) {
            Tracked(call, service)
        }
        onCallChanged(service, call)
    }

    internal fun onCallChanged(service: MikaInCallService, call: Call) {
        val track = tracked[call]?.takeIf { it.service === service } ?: return
        // Runs once per track, because initialRingPolicy stays non-null afterwards. The monotonic
        // and wall-clock ring times are later passed to CallPolicy.canStartAutoAnswer.
        if (track.phase == CallPhase.RINGING && track.initialRingPolicy == null) {
            // Record the policy and the time at which ringing was first observed.
            track.initialRingPolicy = settings.state.value
            track.ringObservedAt = SystemClock.elapsedRealtime()
            track.ringObservedWallMs = System.currentTimeMillis()
            // Marks the ring as tried right away when automatic answering is paused or not allowed
            // here. That ring then never auto answers, even if the conditions change later.
            if (autoPauseWriting || !canAutomaticallyAnswerHere()) {
                track.autoTried = true
            }
        }
        val activeCalls = liveCalls()

        if (activeCalls.isNotEmpty()) {
            lockedDial?.let { pending ->
                if (work?.lockedDialTicket != pending.ticket || work?.placed != true) {
                    finishLockedDial(pending, "检测到另一通电话，未执行锁屏拨出")
                }
            }
        }

        if (activeCalls.size > 1) {
            // With more than one call present, ringing calls are never answered automatically.
            activeCalls.filter { it.phase == CallPhase.RINGING }
                .forEach { it.autoTried = true }
        }

        work?.let { active ->
            if (active.track == null && active.placed && matchesOutgoing(active, track)) {
                active.track = track
            }
            val activeTrack = active.track
            if (activeTrack === track && active.direction == CallDirection.OUTGOING &&
                track.call.state in setOf(Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_ACTIVE)
            ) {
                if (active.lockedDialTicket != null) {
                    lockedDialDetail = "Android 已确认锁屏拨出"
                }
                // Dialing, connecting or active means Android accepted the outgoing request.
                active.result.complete(
                    ok("Android 已确认拨号；是否接通请查看实时状态")
                )
            }
            when {
                // Branches are tested in order and only the first match cancels. For example, two
                // live calls cancel with the multi-call message even if the tracked call has also
                // disconnected.
                activeCalls.size > 1 -> cancelWork("检测到多路通话，已交还系统拨号器")
                activeTrack === track && disconnected(call) ->
                    cancelWork(callEndMessage(track))
                // An incoming work that was not answered while its call left RINGING: ACTIVE,
                // CONNECTING or HOLDING means the system took it, and any other phase means it
                // stopped ringing.
                activeTrack === track && active.direction == CallDirection.INCOMING &&
                !active.answerSent &&
                    track.phase != CallPhase.RINGING ->
                    cancelWork(
                        if (track.phase == CallPhase.ACTIVE ||
                            track.phase == CallPhase.CONNECTING ||
                            track.phase == CallPhase.HOLDING
                        ) "已由系统电话处理，AI 未介入"
                        else "来电不再响铃，AI 未接听"
                    )
                activeTrack === track && active.direction == CallDirection.INCOMING &&
                    !active.answerSent &&
                    (track.direction != CallDirection.INCOMING || !carrierCall(track.call)) ->
                    cancelWork("来电已变化，AI 未接听")
                // Checks the caller again against the current settings, so a rule change during
                // ringing cancels a pending automatic answer.
                activeTrack === track && active.automatic && !active.answerSent &&
                    !CallPolicy.callerAllowed(settings.state.value, track.number) ->
                    cancelWork("来电已不符合自动接听规则")
                activeTrack === track && track.phase != CallPhase.ACTIVE && active.bridging ->
                    cancelWork("通话已切换，AI 音频已停止")
                else -> Unit
            }
        }
        publish()
        maybeStartAutoAnswer()
    }

    private fun maybeStartAutoAnswer() {
        if (work != null || lockedDial != null || autoPauseWriting || !canAutomaticallyAnswerHere()) return
        // Requires exactly one live call. With two calls, singleOrNull yields null.
        val track = liveCalls().singleOrNull() ?: return
        val initialPolicy = track.initialRingPolicy ?: return
        if (track.phase != CallPhase.RINGING || track.direction != CallDirection.INCOMING ||
            track.suppressed || track.autoTried
        ) return
        val config = settings.state.value
        if (!CallPolicy.canStartAutoAnswer(
                initialPolicy,
                config,
                track.number,
                SystemClock.elapsedRealtime() - track.ringObservedAt,
                ringObservedWallMs = track.ringObservedWallMs
            )
        ) return
        if (autoAnswerBlocker(config) == null &&
            track.service.tracks(track.call) && carrierCall(track.call)
        ) {
            // Set before starting so that each ring gets at most one automatic attempt.
            track.autoTried = true
            startWork(Work(CallDirection.INCOMING, config, track, true))
        }
    }

    internal fun onCallRemoved(service: MikaInCallService, call: Call) {
        val removed = tracked[call]?.takeIf { it.service === service } ?: return
        tracked.remove(call)
        if (work?.track === removed) {
            cancelWork(
                if (confirmedEnded(removed)) callEndMessage(removed)
                else "Android 通话状态已断开，电话由系统处理"
            )
        }
        publish()
    }

    internal fun onTelecomMuteChanged(service: MikaInCallService, muted: Boolean) {
        val active = work ?: return
        if (active.track?.service !== service) return
        // Cancels only when the mute lease reports that the telecom mute change ends its hold.
        if (active.muteLease?.observeTelecomMute(muted) == true) {
            cancelWork("系统通话静音已解除，AI 已交还通话")
        }
    }

    private fun startWork(attempt: Work) {
        check(work == null)
        work = attempt
        detail = app.getString(
            if (attempt.automatic) R.string.calls_answer_pending
            else R.string.calls_notification_preparing
        )
        if (attempt.automatic) {
            // For example, a 5 second delay started at elapsed 10_000 ms ends at 15_000 ms.
            attempt.autoDelayEndsAt = SystemClock.elapsedRealtime() +
                attempt.config.autoAnswerDelaySeconds * 1_000L
        }
        // The lazy start lets job be assigned and publish run before runWork begins.
        attempt.job = scope.launch(start = CoroutineStart.LAZY) {
            runWork(attempt)
        }
        publish()
        attempt.job?.start()
    }

    private suspend fun waitAutoAnswerDelay(w: Work) {
        // Waits in slices of at most one second and publishes after each slice so the countdown
        // refreshes. For example, 2_500 ms remaining gives waits of 1_000, 1_000 and 500 ms.
        while (w.automatic) {
            val target = w.autoDelayEndsAt ?: break
            val remaining = target - SystemClock.elapsedRealtime()
            if (remaining <= 0L) break
            // awaitCancellation never returns normally, so each slice ends by timeout. If the job
            // is cancelled, the exception leaves the loop.
            withTimeoutOrNull(minOf(1_000L, remaining)) { awaitCancellation() }
            publish()
        }
        // Also reached for non-automatic work, which skips the loop entirely.
        w.autoDelayEndsAt = null
        detail = app.getString(R.string.calls_notification_answer_preparing)
        publish()
    }

}
