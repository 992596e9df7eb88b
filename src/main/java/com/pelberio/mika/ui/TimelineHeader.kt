/*
 * The summary at the top of a run's timeline: what was asked, how the run ended and what the
 * judge made of it, how many steps and model calls it took, its tokens against the budget, the
 * memories it used and further facts shown under "more".
 */
package com.pelberio.mika.ui

/**
 * [outcome] is how the run ended, [verdict] the judged result ("" when none was judged),
 * [tokenBudget] the run's token budget (null when unlimited), [usedMemory] the texts of the
 * memories memory_search offered, and [details] label/value pairs for the expanded view.
 */
data class TimelineHeader(
    val goal: String,
    val outcome: String,
    val verdict: String,
    val stepsUsed: Int,
    val modelCalls: Int,
    val tokensUsed: Long,
    val tokenBudget: Long?,
    val usedMemory: List<String>,
    val details: List<Pair<String, String>>,
)
