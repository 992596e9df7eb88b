/*
 * Coordinates carrier calls with AI call work: it keeps live Call objects in an ordered map, runs
 * at most one Work at a time, and publishes its state through a MutableStateFlow. A pending
 * locked-screen dial is polled by observeLockedDial against LockedDialGate. Once the gate claims
 * it, outgoing Work is started carrying the dial's ticket, validateLockedDial rechecks that ticket
 * just before dialing, and finishLockedDial tears the pending dial down. answer and hangup act
 * only when exactly one live call exists, optionally matched against an expected id, and they
 * return failure messages instead of throwing.
 */
package com.pelberio.mika.calls

import android.os.SystemClock
import android.telecom.Call
import android.telecom.TelecomManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class CallRuntime(private val app: MikaApp) {
    private val mutable = MutableStateFlow(CallRuntimeState())
    private val lockedDialGate = LockedDialGate()
    /**
     * LinkedHashMap keeps calls in insertion order, so iteration follows the order in which they
     * were tracked.
     */
    private val tracked = LinkedHashMap<Call, Tracked>()
    private var work: Work? = null
    private var standbyService: CallStandbyService? = null
    private var armed = false
    private var detail: String? = null
    private var lockedDial: PendingLockedDial? = null
    private var lockedDialDetail: String? = null

    private class CallProblem(message: String) : Exception(message)

    private companion object {
        /**
         * DISCONNECTING counts as disconnected too, so a call that is being torn down is treated
         * as already gone.
         */
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        /** The caller's tel: number, or null when it is withheld or not a phone number. */
        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            // Incoming calls whose presentation is anything other than allowed give null; outgoing
            // calls skip this check.
            if (
                details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            // Only tel: handles are used, and their scheme-specific part is passed through
            // CallPolicy.incomingNumber.
            return details.handle
                ?.takeIf { it.scheme == "tel" }
                ?.schemeSpecificPart
                ?.let { CallPolicy.incomingNumber(it) }
        }
    }

    /** Polls the gate until the pending dial is claimed while the phone is locked,
     *  rejected, or expires. A claimed dial is abandoned once the phone unlocks or
     *  the call conditions change. */
    private suspend fun observeLockedDial(pending: PendingLockedDial) {
        // The identity check ends the loop on the next pass once finishLockedDial clears this dial
        // or another dial replaces it.
        while (lockedDial === pending) {
            val remaining = pending.ticket.expiresAtMs - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                finishLockedDial(pending, "锁屏拨出安排已过期，未拨号", false)
                return
            }
            val locked = keyguardLocked()
            val eligible = lockedDialEligible(pending)
            // After a claim the gate is no longer polled; only the lock state, eligibility and the
            // standby service are watched.
            if (pending.claimed) {
                if (!locked || !eligible || standbyService == null) {
                    // Passing false leaves unplaced work running, but lockedDial is now null, so
                    // validateLockedDial throws before that work can dial.
                    finishLockedDial(pending, "手机已解锁或通话条件变化，未执行锁屏拨出", false)
                    return
                }
            } else {
                // The gate is told the phone is locked only when a standby service is also
                // present.
                when (val decision = lockedDialGate.poll(pending.ticket, locked && standbyService != null, eligible)) {
                    LockedDialGate.Decision.WaitingForLock -> Unit
                    is LockedDialGate.Decision.Claimed -> {
                        pending.claimed = true
                        val request = decision.request
                        lockedDialDetail = "手机已锁屏，正在准备拨号"
                        startWork(
                            Work(
                                CallDirection.OUTGOING,
                                pending.config,
                                targetNumber = request.number,
                                simSlot = pending.sim,
                                taskId = request.task,
                                lockedDialTicket = pending.ticket,
                            ),
                        )
                    }
                    is LockedDialGate.Decision.Rejected -> {
                        finishLockedDial(
                            pending,
                            if (decision.reason == LockedDialGate.Rejection.EXPIRED) "锁屏拨出安排已过期，未拨号"
                            else "电话条件变化，未执行锁屏拨出",
                            false,
                        )
                        return
                    }
                }
            }
            // State is published only when the whole-second countdown changes, not on every 250 ms
            // pass.
            val remainingSeconds = remainingSeconds(pending)
            if (mutable.value.lockedDialRemainingSeconds != remainingSeconds) publish()
            // Sleeps at most 250 ms, and less near expiry: with 120 ms left it waits 120 ms, so
            // expiry is seen promptly.
            delay(min(250L, remaining))
        }
    }

    /**
     * Rounds up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2, and an expired ticket
     * gives 0.
     */
    private fun remainingSeconds(pending: PendingLockedDial): Int =
        (((pending.ticket.expiresAtMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)) + 999L)
            .let { (it / 1_000).toInt() }

    /** Ends only this pending dial. Work that has already placed its call is left running. */
    private fun finishLockedDial(
        pending: PendingLockedDial,
        reason: String,
        cancelUnplacedWork: Boolean = true,
    ) {
        // Calls for a stale or already finished dial do nothing, so repeated finishes are
        // harmless.
        if (lockedDial !== pending) return
        lockedDial = null
        lockedDialGate.cancel(pending.ticket)
        pending.job?.cancel()
        // The lock is released only while it is held, and any failure during release is swallowed.
        runCatching { pending.wakeLock?.takeIf { it.isHeld }?.release() }
        pending.wakeLock = null
        lockedDialDetail = reason
        // Only work tied to this ticket that has not yet placed its call is cancelled.
        if (
            cancelUnplacedWork && work?.lockedDialTicket === pending.ticket && work?.placed == false
        ) cancelWork(reason)
        stopBackgroundStandbyIfUnneeded()
        publish()
    }

    /** Final gate check before a locked-screen dial; throws CallProblem if the dial
     *  was cancelled, has expired or is no longer eligible. */
    private fun validateLockedDial(currentWork: Work) {
        // Work without a locked-dial ticket skips every check.
        val ticket = currentWork.lockedDialTicket ?: return
        val pending = lockedDial?.takeIf { it.ticket === ticket && it.claimed }
            ?: throw CallProblem("锁屏拨出已取消，未拨号")
        when (
            lockedDialGate.submissionRejection(ticket) {
                standbyService != null && lockedDialEligible(pending) && keyguardLocked()
            }
        ) {
            null -> Unit
            LockedDialGate.Rejection.EXPIRED -> throw CallProblem("锁屏拨出安排已过期，未拨号")
            else -> throw CallProblem("手机已解锁或通话条件变化，未执行锁屏拨出")
        }
    }

    /** Answers the single live ringing carrier call, optionally only if its id
     *  still matches expectedCallId. */
    suspend fun answer(expectedCallId: String? = null): CallActionResult = onMain {
        prerequisite()?.let { return@onMain report(it) }
        val current = liveCalls().singleOrNull()
        // With an expected id, a different call or a missing single call aborts before any other
        // check.
        if (expectedCallId != null && current?.id != expectedCallId) return@onMain report("指定通话已变化或结束，请重新读取电话状态")
        if (
            current == null || current.direction != CallDirection.INCOMING ||
            current.phase != CallPhase.RINGING || current.suppressed || !carrierCall(current.call)
        ) return@onMain report("没有可接听的单路运营商来电")
        val existing = work
        if (existing != null) {
            // A repeat request for the same ringing incoming call joins the running work instead
            // of starting new work.
            if (
                existing.track === current && existing.direction == CallDirection.INCOMING &&
                existing.stopReason.value == null
            ) {
                // Completing skipAutoDelay lets a worker waiting on the automatic delay proceed at
                // once. If the answer was already sent, the request just waits for the result.
                if (!existing.answerSent) {
                    existing.manualAnswerRequested = true
                    existing.autoDelayEndsAt = null
                    existing.skipAutoDelay.complete(Unit)
                    detail = app.getString(R.string.calls_notification_answer_preparing)
                    publish()
                }
                return@onMain awaitResult(existing)
            }
            // Any other running work blocks a new answer.
            return@onMain report("已有 AI 通话正在进行")
        }
        val attempt = Work(
            CallDirection.INCOMING,
            settings.state.value,
            current,
            requestedTrackId = expectedCallId,
        )
        startWork(attempt)
        awaitResult(attempt)
    }

    /** Hangs up the single live carrier call after stopping any AI work on it,
     *  then waits up to five seconds for Android to confirm the end. */
    suspend fun hangup(expectedCallId: String? = null): CallActionResult = onMain {
        if (!settings.state.value.enabled || !armed) return@onMain report("AI 电话尚未准备好")
        val current = liveCalls().singleOrNull()
        if (expectedCallId != null && current?.id != expectedCallId) return@onMain report("指定通话已变化或结束，请重新读取电话状态")
        if (current == null || current.phase == CallPhase.DISCONNECTING || !carrierCall(current.call)) {
            return@onMain report("没有可挂断的单路运营商通话")
        }
        // Marking the call suppressed makes answer refuse it from now on.
        current.suppressed = true
        val stopped = cancelWork("用户挂断")
        // The cleanup result only changes the wording of the success message.
        val cleaned = awaitCleanup(stopped)
        val completedMessage = if (cleaned) "Android 已确认通话结束" else "Android 已确认通话结束；音频恢复尚未确认"
        // If stopping the work already ended the call, the request succeeds without sending reject
        // or disconnect.
        if (confirmedEnded(current)) return@onMain ok(completedMessage)
        if (!isCurrentCall(current, expectedCallId) || current.phase == CallPhase.DISCONNECTING) {
            return@onMain report("指定通话已变化或结束，请重新读取电话状态")
        }
        val requested = runCatching {
            // A ringing call is rejected without a text reply; any other call is disconnected, and
            // an exception counts as a failed request.
            if (current.phase == CallPhase.RINGING) current.call.reject(false, null)
            else current.call.disconnect()
            true
        }.getOrDefault(false)
        if (!requested) return@onMain report("Android 未能发出挂断请求")
        // The extra check after the timeout catches an end that arrives right at the deadline.
        val confirmed = waitFor(5_000) { confirmedEnded(current) } || confirmedEnded(current)
        if (confirmed) ok(completedMessage) else report("Android 尚未确认通话结束，请查看系统电话界面")
    }

}
