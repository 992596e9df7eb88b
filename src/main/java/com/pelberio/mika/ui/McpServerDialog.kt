/*
 * The add/edit dialog of one external MCP server: name, transport (HTTP URL or stdio command run
 * in the sandbox), token, tool allowlist and the trust switches. Saving checks the fields and
 * stores the server through McpServerStore; an existing server can also be deleted here.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.net.URI

/**
 * Every field is copied out of initial into its own state holder keyed on initial, so opening the
 * dialog with another config resets all of them. The holders themselves, not their values, go to
 * McpServerDialogSaveButton, which validates and stores them on click.
 */
@Composable
fun McpServerDialog(
    initial: McpServerConfig,
    store: McpServerStore,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts as the initial id and is replaced by the id the store returns after a save, so a
    // later save from the same dialog passes that id instead.
    val savedId = remember(initial) { mutableStateOf(initial.id) }
    val name = remember(initial) { mutableStateOf(initial.name) }
    val transport = remember(initial) { mutableStateOf(initial.transport) }
    val url = remember(initial) { mutableStateOf(initial.url) }
    val allowLocal = remember(initial) { mutableStateOf(initial.allowLocal) }
    val trustAnnotations = remember(initial) { mutableStateOf(initial.trustAnnotations) }
    val oauth = remember(initial) { mutableStateOf(initial.oauth) }
    val command = remember(initial) { mutableStateOf(initial.command) }
    // Edited as one string; at save it is split on commas, spaces and newlines and the empty
    // pieces are dropped, so [read, write] shows as "read, write" and comes back as the same two
    // entries.
    val allowlist = remember(initial) { mutableStateOf(initial.allowlist.joinToString(", ")) }
    val token = remember(initial) { mutableStateOf(initial.token) }
    // An empty string means no error, and the warning text below appears only when it is
    // non-empty.
    val error = remember(initial) { mutableStateOf("") }
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(initial.name.ifBlank { stringResource(R.string.mcp_servers_title) }) },
        body = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                InputRow(label = stringResource(R.string.mcp_server_name), value = name.value, onValueChange = { name.value = it })
                // Any transport other than stdio shows as HTTP, and choosing HTTP writes the
                // lowercase value http.
                SegmentedControl(
                    options = listOf("HTTP", "stdio"),
                    selected = if (transport.value == "stdio") 1 else 0,
                    onSelect = { transport.value = if (it == 1) "stdio" else "http" },
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // Hidden fields keep their edits while the other transport is selected; at save
                // only the unused url or command is cleared, while token, allowLocal and oauth are
                // stored as they are.
                if (transport.value == "stdio") {
                    InputRow(label = stringResource(R.string.mcp_server_command), value = command.value, onValueChange = { command.value = it })
                } else {
                    InputRow(label = "URL", value = url.value, onValueChange = { url.value = it })
                    InputRow(label = stringResource(R.string.mcp_server_token), value = token.value, onValueChange = { token.value = it }, secret = true)
                    SwitchLine(stringResource(R.string.mcp_server_allow_local), allowLocal)
                    SwitchLine("OAuth", oauth)
                }
                InputRow(label = stringResource(R.string.mcp_server_tools), value = allowlist.value, onValueChange = { allowlist.value = it })
                SwitchLine(stringResource(R.string.mcp_server_trust_annotations), trustAnnotations)
                if (error.value.isNotEmpty()) {
                    Text(error.value, color = MikaTheme.colors.warn, style = MikaType.caption, modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
        confirm = {
            McpServerDialogSaveButton(
                initial, store, onChanged, savedId, name, transport, url, allowLocal, trustAnnotations, oauth,
                command, allowlist, token, error,
            )()
        },
        dismiss = {
            if (initial.id.isNotBlank()) {
                // Delete calls onChanged, not onDismiss; the servers screen clears its editing
                // state in both callbacks, which closes the dialog.
                TextButton(onClick = { store.delete(initial.id); onChanged() }) { Text(stringResource(R.string.delete)) }
            }
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * The label takes the remaining width through weight, which pushes the switch to the end, and
 * toggling writes straight into the given holder.
 */
@Composable
private fun SwitchLine(label: String, state: MutableState<Boolean>) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MikaTheme.colors.ink)
        MikaSwitch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/**
 * Checks the edited fields and saves the server. Returns the stored id, or null after putting the
 * reason into [errorDelegate].
 */
internal fun mcpServerDialogSave(
    store: McpServerStore,
    initial: McpServerConfig,
    savedIdDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    transportDelegate: MutableState<String>,
    urlDelegate: MutableState<String>,
    allowLocalDelegate: MutableState<Boolean>,
    trustAnnotationsDelegate: MutableState<Boolean>,
    oauthDelegate: MutableState<Boolean>,
    commandDelegate: MutableState<String>,
    allowlistDelegate: MutableState<String>,
    tokenDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
): String? {
    // Checks run in the order name, then command for stdio or URL otherwise, and only the first
    // failing rule becomes the error.
    val stdio = transportDelegate.value == "stdio"
    // The trimmed URL is the one that is both validated and saved.
    val url = urlDelegate.value.trim()
    val problem = when {
        nameDelegate.value.isBlank() -> tr(R.string.mcp_server_name_required)
        stdio && commandDelegate.value.isBlank() -> tr(R.string.mcp_server_command_required)
        !stdio && !validUrl(url, allowLocalDelegate.value) ->
            tr(R.string.mcp_server_url_invalid)
        else -> null
    }
    if (problem != null) {
        errorDelegate.value = problem
        return null
    }
    // An exception from store.save is caught and shown like a validation error instead of reaching
    // the click handler.
    val id = runCatching {
        store.save(
            initial.copy(
                id = savedIdDelegate.value,
                name = nameDelegate.value,
                transport = if (stdio) "stdio" else "http",
                url = if (stdio) "" else url,
                command = if (stdio) commandDelegate.value else "",
                allowLocal = allowLocalDelegate.value,
                trustAnnotations = trustAnnotationsDelegate.value,
                oauth = oauthDelegate.value,
                allowlist = allowlistDelegate.value.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() },
                token = tokenDelegate.value,
            ),
        )
    }.getOrElse {
        // Falls back to the exception's class name when it has no message, so the error line is
        // not left empty.
        errorDelegate.value = it.message ?: it::class.simpleName.orEmpty()
        return null
    }
    // Keeps the returned id for later saves and clears any earlier error; whether the dialog
    // closes is left to the caller.
    savedIdDelegate.value = id
    errorDelegate.value = ""
    return id
}

private fun validUrl(url: String, allowLocal: Boolean): Boolean {
    // An unparsable string, or one without a host such as example.com with no scheme, is rejected.
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    val host = uri.host ?: return false
    val local = host == "localhost" || host.startsWith("127.") || host.startsWith("10.") ||
        host.startsWith("192.168.") || Regex("172\\.(1[6-9]|2\\d|3[01])\\..*").matches(host) || host.endsWith(".local")
    return when (uri.scheme) {
        "https" -> allowLocal || !local
        "http" -> allowLocal && local
        else -> false
    }
}
