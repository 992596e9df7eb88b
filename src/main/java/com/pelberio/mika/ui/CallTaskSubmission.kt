/*
 * Carries a finished call task; toString hides every field, so logging one shows no content.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallTaskBrief

data class CallTaskSubmission(
    val number: String,
    val simId: String?,
    val simLabel: String,
    val brief: CallTaskBrief,
) {
    override fun toString(): String = "CallTaskSubmission(redacted)"
}
