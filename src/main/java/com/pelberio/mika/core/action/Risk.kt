/*
 * Pairs an action's risk level with a payment flag and an optional confirmation request.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.ConfirmationRequest

data class Risk(
    val level: ActionRisk,
    val payment: Boolean = false,
    val request: ConfirmationRequest? = null,
)
