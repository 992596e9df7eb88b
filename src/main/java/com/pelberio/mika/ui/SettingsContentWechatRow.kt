/*
 * Fills the trailing slot of the WeChat entry with WechatEntryStatus, fed the connection state and
 * the bound flag, and then a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.wechat.WechatConnectionState

internal class SettingsContentWechatRow(
    private val state: WechatConnectionState,
    private val bound: Boolean
) {
    @Composable
    operator fun invoke(
        SubGroup: RowScope,
    ) {
        // Both inputs pass straight through. How state and bound combine into the visible status
        // is decided inside WechatEntryStatus, not here.
        WechatEntryStatus(
            state,
            bound
        )
        RowChevron()
    }
}
