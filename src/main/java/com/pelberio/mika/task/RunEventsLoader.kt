/*
 * Loads a run's stored events, giving null if the kit or run store is absent or the read throws.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent

/**
 * The stored events for the opened [TaskRun] run.
 */
private class RunEventsLoader(private val taskRun: TaskRun, private val runId: String) {
    fun events(): List<RunEvent>? = runCatching { taskRun.kit?.runStore?.events(runId) }.getOrNull()
}
