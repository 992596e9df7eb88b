/*
 * Shows the header's verdict string unchanged in a row value, with the default tone and no
 * formatting.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

/** Verdict row. */
internal class HeaderVerdictRow(private val h: TimelineHeader) {
    @Composable
    fun RowScope.Content() {
        RowValue(h.verdict)
    }
}
