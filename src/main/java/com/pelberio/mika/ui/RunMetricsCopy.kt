/*
 * The run stats text: the developer page's entry row and the stats page's labels.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.i18n.tr

object RunMetricsCopy {
    val STATS_TITLE get() = tr(R.string.run_stats_title)
    val STATS_SUBTITLE get() = tr(R.string.run_stats_subtitle)
    val RUNS get() = tr(R.string.run_stats_runs)
    val CALLS get() = tr(R.string.run_stats_calls)
    val TOKENS get() = tr(R.string.run_stats_tokens)
    val PER_RUN get() = tr(R.string.run_stats_per_run)

    fun line(m: RunMetrics): String =
        tr(R.string.run_stats_line, m.calls, tokenBudgetNumber(m.inputTokens), tokenBudgetNumber(m.outputTokens))
}
