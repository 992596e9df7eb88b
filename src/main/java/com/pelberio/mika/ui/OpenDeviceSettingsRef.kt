/*
 * Bundles the tab and device navigation states so openDeviceSettings can run as a no-argument
 * call.
 */
package com.pelberio.mika.ui

internal class OpenDeviceSettingsRef(
    private val tab: androidx.compose.runtime.MutableState<CallWorkspaceTab>,
    private val deviceNavigation: androidx.compose.runtime.MutableIntState
) {
    operator fun invoke() {
        openDeviceSettings(tab, deviceNavigation)
    }
}
