/*
 * Suspends, checking again every 500 ms, until the service reports no active runs.
 */
package com.pelberio.mika.task

import kotlinx.coroutines.delay

/**
 * The wait before [TaskRun] learning work starts.
 */
internal class LearningWait(private val taskRun: TaskRun) {
    suspend fun await() {
        while (taskRun.service.hasActiveRuns()) delay(500L)
    }
}
