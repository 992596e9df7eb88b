/*
 * Adds one task memory to the run's store and returns the store's Boolean result, or a failed
 * Result that is also logged.
 */
package com.pelberio.mika.task

import android.util.Log

import com.pelberio.mika.core.memory.TaskMemory

/**
 * Saves the candidate memory into the [TaskRun] task memory store.
 */
private class TaskMemorySaver(private val taskRun: TaskRun, private val memory: TaskMemory) {
    fun save(): Result<Boolean> =
        runCatching { taskRun.memoryRuntime.taskMemory().add(memory) }
            .onFailure { Log.w("MikaTask", "task memory not saved", it) }
}
