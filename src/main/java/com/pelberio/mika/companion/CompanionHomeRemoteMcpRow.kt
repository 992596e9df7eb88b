/*
 * Draws the remote MCP status text inside a list row with a tone chosen by the caller, capped at
 * 168 dp wide like the hub and phone rows.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

private class CompanionHomeRemoteMcpRow(
    private val remoteMcpText: String,
    private val remoteMcpTone: ValueTone,
) {

    @Composable
    operator fun invoke(listRow: RowScope, composer: Composer?, changed: Int) {
        RowValue(remoteMcpText, remoteMcpTone, 1, maxWidth = 168.dp)
    }
}
