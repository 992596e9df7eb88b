/*
 * Draws the enable switch at the end of a server row and writes each toggle straight to setEnabled
 * for that server's id.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.MikaSwitch

/** [ListRow] 结尾的启用开关：切换时写回 [McpServerStore]。 */
internal class McpServerEnabledSwitch(
    private val server: McpServerConfig,
    private val store: McpServerStore
) {
    @Composable
    operator fun invoke() {
        val enabled = server.enabled
        // Keyed on store and server, so a new config gets a fresh callback bound to its id.
        val onCheckedChange = remember(store, server) {
            { on: Boolean -> store.setEnabled(server.id, on) }
        }
        MikaSwitch(
            checked = enabled,
            onCheckedChange = onCheckedChange
        )
    }
}
