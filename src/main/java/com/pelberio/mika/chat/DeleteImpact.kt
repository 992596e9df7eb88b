/*
 * What deleting a conversation takes with it, and the progress of a batch delete.
 */
package com.pelberio.mika.chat

/** [running] is true while a task runs in the conversation; [schedules] counts its triggers. */
data class DeleteImpact(
    val running: Boolean,
    val schedules: Int,
)

/** A batch delete: [done] of [total] attempted so far, [failed] of them failed. */
data class DeleteBatch(
    val total: Int,
    val done: Int,
    val failed: Int,
)
