/*
 * Adapts a TaskRun into a RunId predicate that reports whether the run's coroutine job is still
 * active.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.RunId

/**
 * run 协程是否仍存活：封装 [TaskRun.job]，job 为 null 或已不再 active 时返回 false。
 */
internal class ChildRunnerCheck(private val r: TaskRun) : (RunId) -> Boolean {
    override fun invoke(runId: RunId): Boolean = r.job?.isActive == true
}
