/*
 * Renders the relay device-access switch in a row, checked from config.deviceAccess, with each
 * toggle reported through onDeviceAccess.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.ui.components.MikaSwitch

@Composable
@Suppress("FunctionNaming")
private fun RowScope.RelayDeviceAccessSwitch(
    config: RelayConfig,
    onDeviceAccess: (Boolean) -> Unit,
    busy: Boolean,
) {
    // Input is refused while busy is true, and the test tag gives UI tests a fixed handle distinct
    // from the enabled switch.
    MikaSwitch(
        checked = config.deviceAccess,
        onCheckedChange = onDeviceAccess,
        modifier = Modifier.testTag("relay-device-access"),
        enabled = !busy,
    )
}
