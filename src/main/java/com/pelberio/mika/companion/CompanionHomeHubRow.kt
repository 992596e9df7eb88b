/*
 * Draws the hub value inside a list row, using the text and tone the caller computed.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

private class CompanionHomeHubRow(
    private val hubText: String,
    private val hubTone: ValueTone,
) {

    @Composable
    operator fun invoke(listRow: RowScope, composer: Composer?, changed: Int) {
        // Uses the same fixed 1 and 168.dp width limit as the phone and remote MCP rows, so the
        // three values line up.
        RowValue(hubText, hubTone, 1, maxWidth = 168.dp)
    }
}
