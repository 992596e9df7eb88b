/*
 * The run stats text: the developer page's entry row and the stats page's labels.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.record.RunMetrics

object RunMetricsCopy {
    const val STATS_TITLE = "Run stats"
    const val STATS_SUBTITLE = "Model calls and tokens per run"
    const val RUNS = "Runs"
    const val CALLS = "Model calls"
    const val TOKENS = "Tokens"
    const val PER_RUN = "Per run"

    fun line(m: RunMetrics): String =
        "${m.calls} calls · ${tokenBudgetNumber(m.inputTokens)} in · ${tokenBudgetNumber(m.outputTokens)} out"
}
