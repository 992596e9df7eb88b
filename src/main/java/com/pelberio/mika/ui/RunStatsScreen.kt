/*
 * The run stats page under Developer: model calls and tokens per recorded run, newest id last as
 * the store lists them, with the totals on top.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue

@Composable
fun RunStatsScreen(metrics: Map<String, RunMetrics>, onBack: () -> Unit) {
    PageScaffold(title = RunMetricsCopy.STATS_TITLE, onBack = onBack) {
        GroupCard {
            // The run count is the number of map entries, so each distinct id counts as one run.
            // An empty map shows 0 here and in both totals below.
            ListRow(title = RunMetricsCopy.RUNS, first = true, value = { RowValue(metrics.size.toString()) })
            ListRow(title = RunMetricsCopy.CALLS, value = { RowValue(metrics.values.sumOf { it.calls }.toString()) })
            // Total tokens sum each run's totalTokens and are formatted with tokenBudgetNumber,
            // the same formatter the per-run line uses for input and output tokens.
            ListRow(title = RunMetricsCopy.TOKENS, value = { RowValue(tokenBudgetNumber(metrics.values.sumOf { it.totalTokens })) })
        }
        // The per-run card is skipped entirely for an empty map, so no empty card appears under
        // the label.
        if (metrics.isNotEmpty()) {
            GroupLabel(RunMetricsCopy.PER_RUN)
            GroupCard {
                // Only the row with index 0 is marked first. The rows follow the map's own entry
                // order.
                metrics.entries.forEachIndexed { i, (id, m) ->
                    ListRow(
                        title = id,
                        subtitle = RunMetricsCopy.line(m),
                        first = i == 0,
                    )
                }
            }
        }
    }
}
