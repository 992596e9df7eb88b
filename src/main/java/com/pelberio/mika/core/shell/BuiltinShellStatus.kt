/*
 * The built-in shell's state as BuiltinShellControl publishes it: not paired, connecting, running,
 * or failed with a reason. Failed is a data class, so two failures with the same reason are equal.
 */
package com.pelberio.mika.core.shell

sealed interface BuiltinShellStatus {
    /** No authorization is on record. */
    data object NotPaired : BuiltinShellStatus

    /** Pairing, connecting or starting the helper is under way. */
    data object Connecting : BuiltinShellStatus

    /** The helper is up. */
    data object Running : BuiltinShellStatus

    /** The last attempt failed for [reason]; its defaultFix is what the screen offers. */
    data class Failed(val reason: BuiltinShellFailure) : BuiltinShellStatus
}
