/*
 * Adapts McpSettings into a plain (Boolean) -> Unit callback that forwards each value to
 * setHistoryEnabled.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.McpSettings

/**
 * Function reference to [McpSettings.setHistoryEnabled].
 */
internal class HistoryEnabledSetter(
    private val settings: McpSettings,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean): Unit = settings.setHistoryEnabled(enabled)
}
