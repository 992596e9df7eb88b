/*
 * The WeChat entry's trailing status: the connection state's label, highlighted while connected.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowStatus
import com.pelberio.mika.wechat.WechatConnectionState

@Composable
internal fun WechatEntryStatus(state: WechatConnectionState, bound: Boolean) {
    RowStatus(wechatStateLabel(state, bound), accent = bound && state == WechatConnectionState.Active)
}
