/*
 * Turns each CallRuntime state into a notice, or into null, for the poster. A notice exists only
 * while notifications are usable and either sticky incoming standby is still authorized or locked
 * dial work is pending. Otherwise null tells the poster to stop the service.
 */
package com.pelberio.mika.calls

import com.pelberio.mika.R
import kotlinx.coroutines.flow.FlowCollector

internal class StandbyNoticeMapper(
    private val collector: FlowCollector<CallStandbyService.Notice?>,
    private val calls: CallRuntime,
    private val service: CallStandbyService,
) : FlowCollector<com.pelberio.mika.calls.CallRuntimeState> {
    override suspend fun emit(value: com.pelberio.mika.calls.CallRuntimeState) {
        val lockedDial = calls.hasLockedDialForegroundWork()
        val policyAllowsStandby =
            service.stickyAutoAnswer && calls.hasAuthorizedIncomingStandby()
        val notice = if (
            (policyAllowsStandby || lockedDial) &&
            CallStandbyService.notificationsAvailable(service, createChannel = false)
        ) {
            // The first matching case wins, so locked-dial text outranks the paused, blocked and
            // AI states. A missing remaining-seconds value shows as 0.
            val summary = when {
                value.lockedDialPreparing -> service.getString(
                    R.string.calls_standby_locked_dial_preparing,
                    value.lockedDialRemainingSeconds ?: 0
                )

                value.lockedDialRequestId != null -> service.getString(
                    R.string.calls_device_locked_dial_remaining,
                    value.lockedDialRemainingSeconds ?: 0
                )

                lockedDial -> service.getString(R.string.calls_device_locked_dial_preparing)

                value.autoAnswerStage ==
                    com.pelberio.mika.calls.CallAutoAnswerStage.PAUSED ->
                    service.getString(R.string.calls_auto_paused)

                value.backgroundStandbyBlockedReason != null ->
                    service.getString(R.string.calls_standby_unavailable)

                value.aiActive -> service.getString(R.string.calls_standby_ai_active)
                else -> service.getString(R.string.calls_standby_running)
            }
            // Passing the locked dial request id makes the notice public and adds the cancel
            // action.
            CallStandbyService.Notice(summary, value.lockedDialRequestId)
        } else {
            null
        }
        collector.emit(notice)
    }
}
