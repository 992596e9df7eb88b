/*
 * What su answered when asked to start the helper or run a root command.
 */
package com.pelberio.mika.core.shell

enum class SuAnswer {
    /** su ran the command as the expected uid. */
    Granted,

    /** The request was refused, or su exited without a uid. */
    Denied,

    /** Nobody answered the su prompt in time. */
    NoAnswer,

    /** su ran, but the command came up under an unexpected uid. */
    WrongUid,
}
