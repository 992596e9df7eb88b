package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Trailing content of the web search row: the configured provider and a chevron. */
internal fun AdvancedSettingsWebSearchRow(config: WebSearchConfig): @Composable RowScope.() -> Unit = {
    RowValue(WebSearchCopy.value(config))
    RowChevron()
}
