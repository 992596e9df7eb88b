/*
 * A small neutral chip with one tag of a timeline step, such as a tool name or a screenshot count.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.StatusPill

/** One step tag. */
@Composable
fun TagChip(text: String) {
    StatusPill(text)
}
