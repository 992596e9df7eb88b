/*
 * Returns the run's task memory store by asking the task run's memory runtime again on every call.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.memory.TaskMemoryStore

/**
 * The run's remembered notes from [TaskRun] memory runtime.
 */
private class TaskMemoryFetch(private val taskRun: TaskRun) {
    operator fun invoke(): TaskMemoryStore = taskRun.memoryRuntime.taskMemory()
}
