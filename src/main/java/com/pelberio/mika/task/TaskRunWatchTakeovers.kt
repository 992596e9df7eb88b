/*
 * Suspends for as long as collection of the takeover queue's changes runs.
 */
package com.pelberio.mika.task

internal class TaskRunWatchTakeovers(private val taskRun: TaskRun) {
    // 接管队列每次变化都刷新通知
    suspend operator fun invoke(): Nothing = taskRun.service.takeoverQueue.changes.collect(TaskRunNotifyCollector(taskRun))
}
