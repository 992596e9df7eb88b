/*
 * Builds one ListRow per configured MCP server and picks the subtitle and trailing text from that
 * server's health entry. Tapping a row opens the edit dialog through the shared editing state.
 * Each row carries the enable switch from McpServerEnabledSwitch.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.McpHealth
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/** MCP 服务器列表（GroupCard 内容）。点条目打开编辑对话框，开关切换启用状态。 */
internal class McpServersGroupContent(
    private val serversDelegate: State<List<McpServerConfig>>,
    private val healthDelegate: State<Map<String, McpHealth>>,
    private val editing: MutableState<McpServerConfig?>,
    private val store: McpServerStore
) {
    @Composable
    operator fun invoke() {
        val servers = mcpServerList(serversDelegate)
        val health = mcpServerHealth(healthDelegate)
        servers.forEachIndexed { i, s ->
            val h = health[s.id]
            // A stdio server is summarised by its command, and any other transport by its URL.
            val summary = if (s.transport == "stdio") s.command else s.url
            val subtitle: String
            val trailing: String?
            if (h == null) {
                subtitle = summary
                trailing = null
            } else if (h.ok) {
                subtitle = stringResource(R.string.mcp_servers_status_ok, h.tools.size)
                trailing = summary
            } else {
                // A null failure message is formatted as an empty string.
                subtitle = stringResource(R.string.mcp_servers_status_fail, h.message ?: "")
                trailing = summary
            }
            // Remembered per server config, so the click callback changes only when that config
            // does.
            val onClick = remember(s) { { onEdit(s, editing) } }
            ListRow(
                leadingIcon = MikaIcons.link,
                headline = s.name,
                subtitle = subtitle,
                showTopDivider = i == 0,
                trailing = trailing,
                onClick = onClick,
                control = { McpServerEnabledSwitch(s, store)() }
            )
        }
    }

    private fun onEdit(
        s: McpServerConfig,
        editing: MutableState<McpServerConfig?>
    ) {
        editMcpServer(editing, s)
    }
}
