/*
 * Where the phone setup as a whole stands: the guide is waiting on the user, a start is under way,
 * the helper runs, the last attempt failed, or the phone cannot use the built-in shell at all.
 */
package com.pelberio.mika.core.shell

enum class SetupPhase {
    Guide,
    Working,
    Success,
    Failed,
    Unavailable,
}
