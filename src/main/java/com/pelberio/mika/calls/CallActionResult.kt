/*
 * The outcome of one call action: whether it succeeded and the message shown to the user.
 */
package com.pelberio.mika.calls

data class CallActionResult(val ok: Boolean, val message: String)
