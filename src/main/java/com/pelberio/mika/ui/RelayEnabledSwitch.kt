/*
 * Renders the relay on/off switch in a row, checked from config.enabled, with each toggle reported
 * through onEnabled.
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
private fun RowScope.RelayEnabledSwitch(
    config: RelayConfig,
    onEnabled: (Boolean) -> Unit,
    busy: Boolean,
) {
    // Input is refused while busy is true, and the test tag gives UI tests a fixed handle on this
    // switch.
    MikaSwitch(
        checked = config.enabled,
        onCheckedChange = onEnabled,
        modifier = Modifier.testTag("relay-enabled"),
        enabled = !busy,
    )
}
