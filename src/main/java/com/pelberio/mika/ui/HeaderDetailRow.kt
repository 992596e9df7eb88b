/*
 * Shows a detail string given straight to the constructor as a plain row value, without
 * formatting.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

/** Detail text row. */
internal class HeaderDetailRow(private val d: String) {
    @Composable
    fun RowScope.Content() {
        RowValue(d)
    }
}
