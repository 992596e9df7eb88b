/*
 * Renders two small buttons that pass either a command string or the access token to a
 * caller-supplied onCopy. The command button needs a command, a token and a Listening server; the
 * token button needs only a token.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

/**
 * The "copy command" / "copy token" buttons of the network guide.
 */
@Composable
internal fun NetworkGuideCopyButtons(
    command: String?,
    ui: ComputerAccessUi,
    onCopy: (String) -> Unit,
) {
    // The click handler still checks command for null, so onCopy never receives null even if this
    // button is somehow triggered.
    MikaButton(
        label = stringResource(R.string.mcp_copy_command),
        onClick = { command?.let(onCopy) },
        modifier = Modifier.testTag("computer-copy-cli-network"),
        size = ButtonSize.Small,
        enabled = command != null && ui.token != null && ui.server is McpServerState.Listening,
    )
    // Styled Tonal and enabled by the token alone, so the token can be copied while the server is
    // not Listening.
    MikaButton(
        label = stringResource(R.string.mcp_copy_token),
        onClick = { ui.token?.let(onCopy) },
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        enabled = ui.token != null,
    )
}
