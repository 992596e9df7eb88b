/*
 * Lists package names reported by the run's phone screen; a missing phone also yields an empty
 * list.
 */
package com.pelberio.mika.task

internal class TaskRunAccessedPhone(private val taskRun: TaskRun) {
    // 本次任务访问过的应用包名；没有手机侧屏幕时为空
    suspend operator fun invoke(): List<String> = taskRun.phone?.screen?.accessPackages().orEmpty()
}
