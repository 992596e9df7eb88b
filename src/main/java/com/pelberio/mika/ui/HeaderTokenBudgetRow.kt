/*
 * Shows tokens used against a caller-supplied token limit, filling one string resource with both
 * values.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue

/** Token-budget row (tokens used vs the limit). */
internal class HeaderTokenBudgetRow(
    private val h: TimelineHeader,
    private val limit: Long,
) {
    @Composable
    fun RowScope.Content() {
        // Both numbers pass through UsageCopy.tokens, so used and limit come out in the same
        // display format before they fill the resource's two placeholders.
        RowValue(
            stringResource(
                R.string.timeline_token_budget_value,
                UsageCopy.tokens(h.tokensUsed),
                UsageCopy.tokens(limit),
            ),
        )
    }
}
