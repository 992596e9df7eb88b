/*
 * The single write path for the approval setting: the settings page changes autonomy here, and the
 * store publishes the new value to everyone reading it.
 */
package com.pelberio.mika.settings

class ApprovalControl(private val approvals: ApprovalStore) {
    fun setAutonomous(on: Boolean) = approvals.setAutonomous(on)

    /** The approval view a new run starts with. */
    fun forRun(): RunApproval = RunApproval(approvals)
}
