/*
 * Renders how many used-memory entries the header holds as a pluralized value.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.RowValue

/** Used-memory count row ("N items"). */
internal class HeaderUsedMemoryRow(private val h: TimelineHeader) {
    @Composable
    fun RowScope.Content() {
        // The count is the list size, so an empty list shows zero.
        RowValue(trPlural(R.plurals.items, h.usedMemory.size))
    }
}
