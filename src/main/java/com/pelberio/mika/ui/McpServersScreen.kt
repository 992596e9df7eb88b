/*
 * The MCP servers settings page: the user's external MCP servers (streamable HTTP or stdio in the
 * sandbox) in one card, each with its health from the last connection and an enable switch; a
 * tap opens the edit dialog and the add button opens it for a new server.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.McpHealth
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * editing holds the config the dialog shows; null means no dialog, and the plus button opens the
 * dialog with a default McpServerConfig.
 */
@Composable
fun McpServersScreen(store: McpServerStore, onBack: () -> Unit) {
    // The State holders themselves go to McpServersGroupContent, which reads them through
    // mcpServerList and mcpServerHealth.
    val serversDelegate = store.servers.collectAsState()
    val healthDelegate = store.health.collectAsState()
    val editing = remember { mutableStateOf<McpServerConfig?>(null) }
    SubPage(
        title = stringResource(R.string.mcp_servers_title),
        onBack = onBack,
        actions = { BarIconButton(MikaIcons.plus, stringResource(R.string.mcp_servers_title), { editing.value = McpServerConfig() }) },
    ) {
        val servers = mcpServerList(serversDelegate)
        if (servers.isEmpty()) {
            // An empty list shows the count string formatted with zero instead of an empty card.
            EmptyNote(stringResource(R.string.mcp_servers_count, 0), Modifier.fillMaxWidth().padding(16.dp))
        } else {
            GroupCard { McpServersGroupContent(serversDelegate, healthDelegate, editing, store)() }
        }
    }
    // Drawn after SubPage whenever editing is set; a successful save, a delete or a dismiss all
    // reset it to null, which removes the dialog.
    editing.value?.let { server ->
        McpServerDialog(initial = server, store = store, onChanged = { editing.value = null }, onDismiss = { editing.value = null })
    }
}

/**
 * The value is read inside the caller's composition, so that caller recomposes when the server
 * list changes.
 */
internal fun mcpServerList(serversDelegate: State<List<McpServerConfig>>): List<McpServerConfig> = serversDelegate.value

internal fun mcpServerHealth(healthDelegate: State<Map<String, McpHealth>>): Map<String, McpHealth> = healthDelegate.value

/**
 * Called from row clicks in McpServersGroupContent; setting the value opens the dialog above.
 */
internal fun editMcpServer(editing: MutableState<McpServerConfig?>, s: McpServerConfig) {
    editing.value = s
}

internal object McpServersScreenLabels {
    /**
     * Shared with McpServerDialogSaveButton as its button content.
     */
    val saveButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save)) }
}
