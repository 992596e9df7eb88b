/*
 * Shows the header's outcome text, tinting it as a positive value when it equals the succeeded
 * string.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

/** Outcome row — "succeeded" tinted as a positive value. */
internal class HeaderOutcomeRow(private val h: TimelineHeader) {
    @Composable
    fun RowScope.Content() {
        // The match is on display text against the current locale's string, so any other wording
        // or language stays Plain.
        RowValue(h.outcome, if (h.outcome == stringResource(R.string.outcome_succeeded)) ValueTone.Ok else ValueTone.Plain)
    }
}
