/*
 * Decides whether the companion's remote notifications can reach the user and, when they cannot,
 * shows a card that guides them through two settings steps. `companionRemoteNotifyReady` is the
 * single readiness test: the card calls it first and draws nothing once it passes. Otherwise the
 * card shows a title, body and hint text, then one row per step, each marked pending or done. A
 * primary button at the bottom always points at the first step still pending.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.StatusCopy
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * True only when notifications are allowed and the attention channel is not lowered. A status with
 * notifications allowed but attention lowered is not ready.
 */
fun companionRemoteNotifyReady(status: SystemStatus): Boolean =
    status.notificationsAllowed && !status.attentionLowered

@Composable
fun CompanionRemoteNotifyCard(
    status: SystemStatus,
    onAllowNotifications: () -> Unit,
    onOpenAttentionChannel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Emits nothing once ready, so callers can place the card unconditionally and it disappears by
    // itself.
    if (companionRemoteNotifyReady(status)) return

    val palette = MikaTheme.colors
    // Past the early return at least one condition fails, so exactly one of these flags is true.
    // Example: notificationsAllowed=false, attentionLowered=true gives needsNotifications=true and
    // needsAttentionHeadsUp=false. The attention step therefore shows as done until app
    // notifications are allowed.
    val needsNotifications = !status.notificationsAllowed
    val needsAttentionHeadsUp = status.notificationsAllowed && status.attentionLowered

    GroupCard(modifier = modifier) {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.companion_notify_card_title),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                color = palette.warn,
            )
            Text(
                stringResource(R.string.companion_notify_card_body),
                style = MikaType.caption,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = palette.ink2,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                stringResource(R.string.companion_notify_xiaomi_hint),
                style = MikaType.caption,
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
                color = palette.ink3,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The app-notification step gets a warn tone, a link-styled action, a chevron and a click
        // handler only while it is pending. Otherwise it gets a null onClick and the allowed
        // label.
        ListRow(
            icon = MikaIcons.bell,
            title = stringResource(R.string.companion_notify_step_app),
            subtitle = stringResource(R.string.companion_notify_step_app_sub),
            showDivider = true,
            tone = if (needsNotifications) TileTone.Warn else TileTone.Neutral,
            onClick = if (needsNotifications) onAllowNotifications else null,
        ) {
            RowValue(
                text = stringResource(
                    if (needsNotifications) R.string.companion_notify_action_enable
                    else R.string.settings_allowed,
                ),
                tone = if (needsNotifications) ValueTone.Link else ValueTone.Ok,
            )
            if (needsNotifications) RowChevron()
        }
        // The attention-channel step works the same way, but it is pending only when notifications
        // are already allowed and attention is lowered.
        ListRow(
            icon = MikaIcons.bell,
            title = StatusCopy.ATTENTION_CHANNEL,
            subtitle = stringResource(R.string.companion_notify_step_attention_sub),
            tone = if (needsAttentionHeadsUp) TileTone.Warn else TileTone.Neutral,
            onClick = if (needsAttentionHeadsUp) onOpenAttentionChannel else null,
        ) {
            RowValue(
                text = stringResource(
                    if (needsAttentionHeadsUp) R.string.companion_notify_action_heads_up
                    else R.string.companion_notify_channel_ok,
                ),
                tone = if (needsAttentionHeadsUp) ValueTone.Link else ValueTone.Ok,
            )
            if (needsAttentionHeadsUp) RowChevron()
        }
        // Both text and target follow needsNotifications, so the button acts on whichever step is
        // pending. The else branch is reached only when the attention channel is the remaining
        // problem.
        MikaButton(
            text = if (needsNotifications) {
                stringResource(R.string.companion_notify_primary_allow)
            } else {
                stringResource(R.string.companion_notify_primary_channel)
            },
            onClick = if (needsNotifications) onAllowNotifications else onOpenAttentionChannel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 14.dp),
        )
    }
}
