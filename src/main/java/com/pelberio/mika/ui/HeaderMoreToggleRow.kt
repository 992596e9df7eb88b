/*
 * Renders the expand/collapse toggle's label and chevron from a Boolean state owned by the caller.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Expand/collapse toggle row. */
internal class HeaderMoreToggleRow(private val moreDelegate: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // Reading value during composition makes this row recompose when the flag flips: true
        // shows collapse and false shows expand.
        val stateLabel = stringResource(if (moreDelegate.value) R.string.collapse else R.string.expand)
        RowValue(stateLabel)
        RowChevron()
    }
}
