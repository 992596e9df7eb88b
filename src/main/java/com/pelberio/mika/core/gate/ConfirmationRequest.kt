/*
 * What the user is asked to approve before an irreversible step: the kind of action, where it
 * happens (an app package or another place such as a SIM or call), what exactly is done, the
 * amount when money is involved, and the capability that asks.
 */
package com.pelberio.mika.core.gate

import com.pelberio.mika.core.risk.IrrevAction

data class ConfirmationRequest(
    val action: IrrevAction,
    val app: String,
    val detail: String,
    val amount: String?,
    val capability: String? = null,
)
