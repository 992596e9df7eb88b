/*
 * Shows the header's steps used against a step limit that the caller supplies separately from the
 * header.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue

/** Steps used against the step limit. */
private class HeaderStepLimitRow(
    private val h: TimelineHeader,
    private val limit: Int,
) {
    @Composable
    fun RowScope.Content() {
        // Arguments go in stepsUsed, limit order, so for 3 of 10 the resource's placeholders must
        // expect that order.
        RowValue(stringResource(R.string.timeline_step_limit_value, h.stepsUsed, limit))
    }
}
