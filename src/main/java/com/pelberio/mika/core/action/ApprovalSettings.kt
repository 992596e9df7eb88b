/*
 * How the ActionExecutor treats steps that need the user's say: with irreversibleNeedsApproval an
 * irreversible step runs only after the user approved it. ASK is the default for every session.
 */
package com.pelberio.mika.core.action

data class ApprovalSettings(val irreversibleNeedsApproval: Boolean) {
    companion object {
        val ASK = ApprovalSettings(irreversibleNeedsApproval = true)
    }
}
