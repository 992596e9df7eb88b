/*
 * Renders a copy-config button and a preview toggle. The config string comes from
 * McpRuntime.url(address, port) fed into McpRuntime.clientConfig with the token. The preview flag
 * lives in the caller's MutableState, so the caller sees each toggle.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

/**
 * The "copy config" / "show preview" buttons of the network guide.
 */
@Composable
internal fun NetworkGuideConfigButtons(
    canCopy: Boolean,
    onCopy: (String) -> Unit,
    address: String?,
    ui: ComputerAccessUi,
    previewState: MutableState<Boolean>,
) {
    // Precondition: canCopy may be true only when address and token are non-null, because both are
    // force-unwrapped and would throw.
    MikaButton(
        label = stringResource(R.string.mcp_copy_config),
        onClick = {
            if (canCopy) onCopy(McpRuntime.clientConfig(McpRuntime.url(address!!, ui.port), ui.token!!))
        },
        modifier = Modifier.testTag("computer-copy-config"),
        size = ButtonSize.Small,
        enabled = canCopy,
    )
    // Delegating to previewState means each assignment below writes straight into the caller's
    // state.
    var showPreview by previewState
    MikaButton(
        label = stringResource(
            if (showPreview) R.string.mcp_hide_preview else R.string.mcp_show_preview,
        ),
        onClick = { showPreview = !showPreview },
        kind = ButtonKind.Text,
        size = ButtonSize.Small,
    )
}
