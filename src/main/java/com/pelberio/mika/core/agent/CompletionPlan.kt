/*
 * Holds the accumulated completion plan. apply merges each CompletionUpdate into a new immutable
 * snapshot, and event renders that snapshot for the run record.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

/** 当前计划状态:累计所有 [CompletionUpdate] 后的快照 */
data class CompletionPlan(
    /** 完成标准清单 */
    val criteria: List<String> = emptyList(),
    val metric: ProgressMetric? = null,
    /** AI 自报"全部完成" */
    val allCriteriaMet: Boolean = false,
) {
    /**
     * 计划是否已完成:AI 自报 [allCriteriaMet]，或进度指标已达成 [ProgressMetric.reached]。
     */
    val complete: Boolean get() = allCriteriaMet || (metric?.reached == true)

    /** 把一次 [CompletionUpdate] 合并进当前状态;未给出的字段沿用旧值。 */
    fun apply(u: CompletionUpdate): CompletionPlan {
        // Metric fields merge one by one with the old metric; a missing name is an error only when
        // the old metric has none either.
        val nextMetric = u.metric?.let { p ->
            val n = p.name ?: metric?.name ?: throw IllegalArgumentException("metric.name is required")
            ProgressMetric(
                name = n,
                done = p.done ?: metric?.done,
                total = p.total ?: metric?.total,
                boundary = p.boundary ?: metric?.boundary,
            )
        } ?: metric
        // A null field in the update keeps the old value, so an update can replace criteria or
        // allCriteriaMet but cannot reset them to their defaults.
        return CompletionPlan(
            criteria = u.criteria ?: criteria,
            metric = nextMetric,
            allCriteriaMet = u.allCriteriaMet ?: allCriteriaMet,
        )
    }

    /** 渲染成 [RunEvent.Criteria] 快照。 */
    fun event(atMs: Long): RunEvent.Criteria = RunEvent.Criteria(
        atMs = atMs,
        items = criteria,
        lastPassed = emptyList(),
        metric = metric?.event(),
        complete = complete,
    )
}
