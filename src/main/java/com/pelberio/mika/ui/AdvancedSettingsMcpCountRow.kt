package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Trailing content of the MCP servers row: the number of servers and a chevron. */
internal fun AdvancedSettingsMcpCountRow(count: Int): @Composable RowScope.() -> Unit = {
    RowValue(stringResource(R.string.mcp_servers_count, count))
    RowChevron()
}
