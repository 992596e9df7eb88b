/*
 * Collects visibility flags and checks each against every standby precondition; the resume gate
 * then decides from the raw flag and the eligibility whether to request the call foreground
 * service.
 */
package com.pelberio.mika.calls

import kotlinx.coroutines.flow.FlowCollector

// 可见时判断是否满足待机条件，并由恢复门决定是否拉起前台服务。
internal class StandbyResumeCollector(
    private val runtime: CallRuntime,
    private val resume: CallStandbyResumeGate,
) : FlowCollector<Boolean> {

    override suspend fun emit(start: Boolean) {
        runtime.run {
            // Eligible only when visible, nothing is active or pending, auto-answer is unblocked
            // and notifications are available.
            val eligible = start && !standbyStarting &&
                standbyService?.stickyAutoAnswer != true &&
                work == null && lockedDial == null && !unobservedManagedCall &&
                liveCalls().isEmpty() && hasAuthorizedIncomingStandby() &&
                interactiveForeground() &&
                autoAnswerBlocker(settings.state.value) == null &&
                CallStandbyService.notificationsAvailable(app, true)
            if (resume.take(start, eligible)) requestCallForegroundService(true)
        }
    }
}
