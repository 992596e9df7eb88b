/*
 * Maps hub pairing, relay connection and remote MCP session states to a localized label and a tone
 * for status rows. Both functions read string resources, so they can only be called during
 * composition.
 */
package com.pelberio.mika.companion

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.mcp.RemoteAgentSessionStatus
import com.pelberio.mika.ui.components.ValueTone

@Composable
fun companionHubRowValue(hubPaired: Boolean, relayState: RelayState): Pair<String, ValueTone> {
    // Pairing is checked first, so an unpaired hub reads unpaired whatever the relay state; relay
    // states not listed fall through to offline.
    return when {
        !hubPaired -> stringResource(R.string.companion_hub_status_unpaired) to ValueTone.Warn
        relayState == RelayState.Online -> stringResource(R.string.companion_hub_status_online) to ValueTone.Ok
        relayState == RelayState.Connecting -> stringResource(R.string.companion_hub_status_connecting) to ValueTone.Warn
        relayState == RelayState.Unauthorized -> stringResource(R.string.companion_hub_status_relink) to ValueTone.Warn
        else -> stringResource(R.string.companion_hub_status_offline) to ValueTone.Warn
    }
}

@Composable
fun companionRemoteMcpRowValue(status: RemoteAgentSessionStatus): Pair<String, ValueTone> {
    // There is no else branch, so adding a phase stops compilation until it is mapped; Idle is
    // shown as Ok, like Ready.
    return when (status.phase) {
        RemoteAgentSessionStatus.Phase.Ready ->
            stringResource(R.string.companion_remote_mcp_ready) to ValueTone.Ok
        RemoteAgentSessionStatus.Phase.Rotated ->
            stringResource(R.string.companion_remote_mcp_rotated) to ValueTone.Warn
        RemoteAgentSessionStatus.Phase.Broken ->
            stringResource(R.string.companion_remote_mcp_broken) to ValueTone.Warn
        RemoteAgentSessionStatus.Phase.Idle ->
            stringResource(R.string.companion_remote_mcp_idle) to ValueTone.Ok
    }
}
