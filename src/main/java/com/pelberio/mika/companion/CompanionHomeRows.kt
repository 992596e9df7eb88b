/*
 * Adds the companion home screen's status rows to the caller's column. The hub and phone rows
 * always appear, and the remote MCP row appears only when both flags allow it. Each row hands its
 * ready-made text and tone to a trailing composable, so this function only chooses which rows show
 * and in what order.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.CompanionHomeRows(
    hubPaired: Boolean,
    phoneReady: Boolean,
    hubText: String,
    hubTone: ValueTone,
    phoneLabel: String,
    remoteMcpText: String,
    remoteMcpTone: ValueTone
) {
    // Only the hub row passes on = true; the phone and MCP rows keep ListRow's default for it.
    ListRow(
        icon = MikaIcons.link,
        title = stringResource(R.string.companion_home_hub),
        on = true,
        value = {
            CompanionHubRowTrailing(
                hubText = hubText,
                hubTone = hubTone
            )
        }
    )
    // phoneReady does two jobs: it goes to the phone row's trailing content, and it also gates the
    // MCP row below. hubPaired only gates that row.
    ListRow(
        icon = MikaIcons.phone,
        title = stringResource(R.string.companion_home_phone),
        value = {
            CompanionPhoneRowTrailing(
                phoneLabel = phoneLabel,
                phoneReady = phoneReady
            )
        }
    )
    // Remote MCP is only offered once both the hub and the phone are ready
    if (hubPaired && phoneReady) {
        ListRow(
            icon = MikaIcons.gear,
            title = stringResource(R.string.companion_home_remote_mcp),
            value = {
                CompanionRemoteMcpRowTrailing(
                    text = remoteMcpText,
                    tone = remoteMcpTone
                )
            }
        )
    }
}
