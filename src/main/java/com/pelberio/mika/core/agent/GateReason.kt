/*
 * Why a task is held: a code, the user-facing explanation, whether it resumes by itself once the
 * cause clears, whether it waits for the user to act, and whether it is only queued behind other
 * work.
 */
package com.pelberio.mika.core.agent

data class GateReason(
    val code: String,
    val why: String = "",
    val resumable: Boolean = false,
    val awaitsUser: Boolean = false,
    val queued: Boolean = false,
) {
    companion object {
        /** Waiting for its turn behind other runs. */
        fun queued(why: String) = GateReason("queued", why, resumable = true, queued = true)
    }
}
