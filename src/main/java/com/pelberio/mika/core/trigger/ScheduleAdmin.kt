/*
 * The host side of administering a conversation's plans, as the schedule_task tool uses it. Every
 * call is scoped to a thread, so a plan id from another conversation is never found.
 */
package com.pelberio.mika.core.trigger

interface ScheduleAdmin {
    /** The plans of [threadId]. */
    fun list(threadId: String): List<TriggerDefinition>

    /**
     * Replaces plan [id] of [threadId] with [transform] of it and books it again; null when there is
     * no such plan. Exceptions from [transform] propagate and leave the plan unchanged.
     */
    fun edit(threadId: String, id: String, transform: (TriggerDefinition) -> TriggerDefinition): Edited?

    /** Pauses or resumes a plan; false when nothing changed. */
    fun setEnabled(threadId: String, id: String, enabled: Boolean): Boolean

    fun remove(threadId: String, id: String): Boolean

    /** Moves the plan's next run to [atMs]. */
    fun reschedule(threadId: String, id: String, atMs: Long): Boolean

    /** Runs the plan now, outside its schedule. */
    fun runNow(threadId: String, id: String): Boolean

    /** The stored plan after an edit and how it was booked. */
    data class Edited(val plan: TriggerDefinition, val scheduled: Scheduled)
}
