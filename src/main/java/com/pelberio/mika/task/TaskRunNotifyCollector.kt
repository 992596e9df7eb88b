/*
 * Refreshes the service's task notifications on every emitted value, ignoring the number itself.
 */
package com.pelberio.mika.task

import kotlinx.coroutines.flow.FlowCollector

internal class TaskRunNotifyCollector(private val taskRun: TaskRun) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        taskRun.service.refreshNotifications(taskRun)
    }
}
