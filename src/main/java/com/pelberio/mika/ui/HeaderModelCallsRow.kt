/*
 * Renders the header's model-call count as a pluralized value in a row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.RowValue

/** Model-call count row ("N times"). */
internal class HeaderModelCallsRow(private val h: TimelineHeader) {
    @Composable
    fun RowScope.Content() {
        // trPlural picks the plural form from the same count it shows, so 1 and 5 read
        // differently.
        RowValue(trPlural(R.plurals.times, h.modelCalls))
    }
}
