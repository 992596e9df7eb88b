/*
 * The notifications settings page: whether the app may notify at all, then the three task
 * channels with how each stands. Rows that need changing open the matching system page through
 * onFix.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
fun NotificationsScreen(status: SystemStatus, onFix: (Fix) -> Unit, onBack: () -> Unit) {
    val overview = notificationOverview(status)
    PageScaffold(title = StatusCopy.NOTIFICATIONS, onBack = onBack) {
        GroupCard { NotificationsGroupCardContent(overview, onFix)(this, currentComposer, 0) }
        GroupLabel(tr(R.string.notifications_task_channels))
        GroupCard { NotificationsChannelsContent(overview, onFix)(this, currentComposer, 0) }
    }
}

/**
 * One task channel: its name, when it is used and how it stands. Every channel row opens its
 * system channel page; only [first] rows skip the divider above.
 */
@Composable
internal fun ChannelRowItem(
    label: String,
    whenText: String,
    channel: NotificationOverview.Channel,
    fix: Fix,
    onFix: (Fix) -> Unit,
    first: Boolean,
) {
    val (text, tone) = when (channel) {
        NotificationOverview.Channel.HeadsUp -> tr(R.string.notifications_channel_heads_up) to ValueTone.Ok
        NotificationOverview.Channel.Quiet -> tr(R.string.notifications_channel_quiet) to ValueTone.Warn
        NotificationOverview.Channel.Off -> tr(R.string.state_off) to ValueTone.Bad
        NotificationOverview.Channel.Missing -> tr(R.string.notifications_channel_missing) to ValueTone.Plain
    }
    ListRow(
        icon = MikaIcons.bell,
        title = label,
        subtitle = whenText,
        first = first,
        onClick = { onFix(fix) },
        value = {
            RowValue(text, tone)
            RowChevron()
        },
    )
}
