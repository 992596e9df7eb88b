/*
 * Acts as a plain no-argument callback that passes the shared tab and device-navigation states to
 * openDeviceSettings each time it is invoked.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenDeviceSettingsAction(
    private val tabState: MutableState<CallWorkspaceTab>,
    private val deviceNavigationState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        openDeviceSettings(tabState, deviceNavigationState)
    }
}
