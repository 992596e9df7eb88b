package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Trailing content of the network proxy row: the current proxy value and a chevron. */
internal fun AdvancedSettingsNetProxyRow(netProxy: String): @Composable RowScope.() -> Unit = {
    RowValue(NetProxyCopy.value(netProxy))
    RowChevron()
}
