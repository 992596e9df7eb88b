package com.pelberio.mika.task

import com.pelberio.mika.core.memory.MemoryStore

/** The run's memory store. */
internal fun memoryStoreOf(taskRun: TaskRun): MemoryStore = taskRun.memoryRuntime.store()
