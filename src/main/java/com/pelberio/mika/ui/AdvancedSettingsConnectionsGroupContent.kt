/*
 * Builds the body of the advanced-settings group inside a ColumnScope. Each optional entry is
 * drawn as a ListRow only when its field is non-null, in a fixed order: proxy, web search,
 * sandbox, computer access, MCP servers, then root. One local flag carries the first marker down
 * the list, so whichever row ends up on top gets first = true and every later row gets false. Each
 * row takes its trailing content from the matching AdvancedSettings*Content call and sends taps to
 * its matching callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * The nullable fields act as visibility switches: null hides that row, and any value shows it. So
 * a false computerAccess or an mcpServersCount of 0 still produces a row.
 */
internal class AdvancedSettingsConnectionsGroupContent(
    private val proxy: String?,
    private val webSearch: WebSearchConfig?,
    private val sandboxRow: SandboxStatus?,
    private val onOpenSandbox: (() -> Unit),
    private val computerAccess: Boolean?,
    private val mcpServersCount: Int?,
    private val showRoot: Boolean,
    private val rootCommands: Boolean,
    private val onOpenRoot: (() -> Unit),
    private val proxyNote: String?,
    private val onOpenProxy: (() -> Unit),
    private val onOpenWebSearch: (() -> Unit),
    private val onOpenComputerAccess: (() -> Unit),
    private val onOpenMcpServers: (() -> Unit)
) {
    /**
     * Rows are emitted in source order. Moving one of these blocks reorders the list on screen and
     * also changes which row can receive first = true.
     */
    @Composable
    operator fun invoke(
        SubGroup: ColumnScope,
    ) {
        // Only the first row that is actually shown gets marked as first.
        var first = true
        val proxy = this.proxy;
        // let runs only for a non-null proxy. For example, with proxy null and webSearch set, this
        // block is skipped and first stays true. The web-search row is then passed first = true,
        // and the sandbox row gets false.
        proxy?.let { proxy ->
            ListRow(
                MikaIcons.link,
                NetProxyCopy.TITLE,
                this.proxyNote,
                first,
                value = AdvancedSettingsNetProxyRow(proxy),
                onClick = this.onOpenProxy,
            )
            first = false
        }
        val webSearch = this.webSearch;
        webSearch?.let { webSearch ->
            ListRow(
                MikaIcons.globe,
                stringResource(R.string.web_search_title),
                stringResource(R.string.web_search_row_sub),
                first,
                value = AdvancedSettingsWebSearchRow(webSearch),
                onClick = this.onOpenWebSearch,
            )
            first = false
        }
        val sandboxRow = this.sandboxRow;
        // Unlike the proxy and web-search rows, the sandbox, computer-access and MCP rows pass no
        // subtitle, only an icon, a title and a value slot.
        sandboxRow?.let { sandboxRow ->
            ListRow(
                MikaIcons.terminal,
                stringResource(R.string.settings_sandbox),
                first = first,
                value = AdvancedSettingsSandboxRow(sandboxRow),
                onClick = this.onOpenSandbox,
            )
            first = false
        }
        val computerAccess = this.computerAccess;
        computerAccess?.let { computerAccess ->
            ListRow(
                MikaIcons.desktop,
                stringResource(R.string.mcp_title),
                first = first,
                value = AdvancedSettingsToggleRow(computerAccess),
                onClick = this.onOpenComputerAccess,
            )
            first = false
        }
        val mcpServersCount = this.mcpServersCount;
        mcpServersCount?.let { mcpCount ->
            ListRow(
                MikaIcons.link,
                stringResource(R.string.mcp_servers_title),
                first = first,
                value = AdvancedSettingsMcpCountRow(mcpCount),
                onClick = this.onOpenMcpServers,
            )
            first = false
        }
        // showRoot alone decides whether this row appears; it is a plain Boolean, not a nullable
        // like the others. rootCommands only selects the subtitle text that
        // PhoneSetupCopy.rootEntryLine returns.
        if (showRoot) {
            ListRow(
                MikaIcons.key,
                PhoneSetupCopy.ROOT_GROUP,
                PhoneSetupCopy.rootEntryLine(rootCommands),
                first,
                value = { },
                onClick = this.onOpenRoot,
            )
            first = false
        }
    }
}
