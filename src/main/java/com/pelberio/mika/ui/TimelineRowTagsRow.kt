/*
 * Emits one TagChip per step tag into a flow row, in list order.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Tag chips of a timeline step. */
@OptIn(ExperimentalLayoutApi::class)
internal class TimelineRowTagsRow(private val s: TimelineStep) {
    @Composable
    fun FlowRowScope.Content() {
        // An empty tag list emits nothing.
        s.tags.forEach { t -> TagChip(t) }
    }
}
