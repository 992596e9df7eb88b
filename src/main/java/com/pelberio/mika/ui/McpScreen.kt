/*
 * The computer access page: switches for the MCP server over the local network and over USB, the
 * server's state and address, and the network guide's copy buttons for the client config, a
 * command and the token. The token is read off the main thread; a new one can be generated.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads three flows as Compose state, so a switch shows its new position only after the runtime
 * publishes the new value. The network guide below needs both a first address and a loaded token,
 * and until both exist the copy actions get a null command and the config preview stays hidden.
 */
@Composable
fun McpScreen(mcp: McpRuntime, onBack: () -> Unit) {
    val context = LocalContext.current
    val networkOn by mcp.settings.enabled.collectAsState()
    val usbOn by mcp.usb.enabled.collectAsState()
    val server by mcp.state.collectAsState()
    var token by remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition; the token read happens on the IO dispatcher,
    // and token stays null until it returns.
    LaunchedEffect(Unit) { token = withContext(Dispatchers.IO) { mcp.settings.token() } }
    val ui = ComputerAccessUi(mcp.settings.port, token, server)
    // Recomputed only when the server state changes, taking the first entry of
    // McpRuntime.addresses(), or null when that list is empty.
    val address = remember(server) { McpRuntime.addresses().firstOrNull() }
    // Handed to NetworkGuideConfigButtons, which can flip it; the preview text at the end also
    // requires canCopy.
    val preview = remember { mutableStateOf(false) }
    // The safe call turns copying into a no-op when the clipboard service is not returned; the
    // clip label is a fixed string.
    val copy: (String) -> Unit = { text ->
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Mika", text))
    }

    PageScaffold(title = stringResource(R.string.mcp_title), onBack = onBack) {
        GroupCard {
            // A tap on the row negates the last collected value, while the switch passes its new
            // checked value straight to setEnabled.
            ListRow(
                icon = MikaIcons.desktop,
                title = stringResource(R.string.mcp_local_network),
                subtitle = stringResource(R.string.mcp_local_network_sub),
                first = true,
                onClick = { mcp.setEnabled(!networkOn) },
                trailing = { MikaSwitch(checked = networkOn, onCheckedChange = mcp::setEnabled) },
            )
            ListRow(
                icon = MikaIcons.link,
                title = "USB",
                subtitle = stringResource(R.string.mcp_usb_sub),
                onClick = { mcp.setUsbEnabled(!usbOn) },
                trailing = { MikaSwitch(checked = usbOn, onCheckedChange = mcp::setUsbEnabled) },
            )
            ListRow(
                icon = MikaIcons.info,
                title = stringResource(R.string.mcp_server),
                value = {
                    RowValue(
                        when (val s = server) {
                            // Listening shows a full URL when an address is known and otherwise
                            // only the port; Failed shows the server's own message.
                            McpServerState.Off -> stringResource(R.string.state_off)
                            is McpServerState.Listening -> address?.let { McpRuntime.url(it, s.port) } ?: stringResource(R.string.mcp_port, s.port)
                            is McpServerState.Failed -> s.message
                        },
                    )
                },
            )
            // Unlike the first read, the new token is assigned directly in the click handler and
            // replaces the value every copy action uses.
            ListRow(
                icon = MikaIcons.key,
                title = stringResource(R.string.mcp_new_token),
                subtitle = stringResource(R.string.mcp_new_token_sub),
                onClick = { token = mcp.regenerateToken() },
            )
        }
        // The guide follows only the network switch, so with USB alone turned on nothing below is
        // shown.
        if (networkOn) {
            GroupLabel(stringResource(R.string.mcp_connect_computer))
            // The non-null assertions on address here and in the preview below rely on this check.
            val canCopy = address != null && ui.token != null
            // Null whenever canCopy is false, and NetworkGuideCopyButtons receives it as is; the
            // URL is built from ui.port, which comes from the settings port rather than from the
            // Listening state's port.
            val command = if (canCopy) "claude mcp add --transport http mika ${McpRuntime.url(address!!, ui.port)} --header \"Authorization: Bearer ${ui.token}\"" else null
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NetworkGuideCopyButtons(command, ui, copy)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NetworkGuideConfigButtons(canCopy, copy, address, ui, preview)
            }
            // Both the toggle and canCopy are required, so a token that is still loading never
            // reaches clientConfig.
            if (preview.value && canCopy) {
                Text(
                    McpRuntime.clientConfig(McpRuntime.url(address!!, ui.port), ui.token!!),
                    style = MikaType.hint,
                    color = MikaTheme.colors.ink3,
                )
            }
        }
    }
}
