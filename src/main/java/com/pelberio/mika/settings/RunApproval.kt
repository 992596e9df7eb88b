/*
 * How one run treats irreversible steps. The run remembers whether it started autonomous, while
 * gate() reads the current setting, so switching autonomy off takes effect on the next step.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.action.ApprovalSettings

class RunApproval(private val approvals: ApprovalStore) {
    val startedAutonomous: Boolean = approvals.autonomous.value

    /** The approval rule for the step about to run. */
    fun gate(): ApprovalSettings = ApprovalSettings(irreversibleNeedsApproval = !approvals.autonomous.value)
}
