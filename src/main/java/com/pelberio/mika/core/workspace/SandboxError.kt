/*
 * The error the sandbox and workspace code throws for problems the agent or the user can act on.
 * [code] is a stable wire value, [message] explains it, and [recoverable] tells whether retrying
 * with other input can help.
 */
package com.pelberio.mika.core.workspace

/** A sandbox or workspace failure with a stable [code]. */
class SandboxError(
    val code: String,
    message: String,
    val recoverable: Boolean = false,
) : Exception(message)
