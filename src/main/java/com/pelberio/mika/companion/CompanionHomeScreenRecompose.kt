/*
 * Holds every argument of one CompanionHomeScreen call so that the same call can be repeated later
 * with whatever Composer the caller supplies.
 */
package com.pelberio.mika.companion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.mcp.RemoteAgentSessionStatus
import com.pelberio.mika.settings.SystemStatus

// Re-runs the home screen with the captured arguments when its scope recomposes.
private class CompanionHomeScreenRecompose(
    private val status: SystemStatus,
    private val isReady: Boolean,
    private val relayState: RelayState,
    private val agentStatus: RemoteAgentSessionStatus,
    private val onSettings: () -> Unit,
    private val onScan: () -> Unit,
    private val onBind: () -> Unit,
    private val onUnbind: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onDone: () -> Unit,
    private val onRetry: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaultFlags: Int,
) {
    @Composable
    operator fun invoke(composer: Composer?, changedFlags: Int) {
        // The changedFlags parameter is ignored, and the three flag words captured at construction
        // are replayed instead. The lowest bit of changed is set with or 1, and then each word
        // passes through updateChangedFlags before it reaches CompanionHomeScreen.
        CompanionHomeScreen(status, isReady, relayState, agentStatus, onSettings, onScan, onBind, onUnbind, onRefresh, onDone, onRetry)
    }
}
