/*
 * Renders the follow-up controls for a chat: a pair of pills that switch between Steer and Queue
 * modes with a hint line below them, and a tray that lists queued follow-ups with edit and cancel
 * actions. The mode bar keeps no state of its own. The caller owns the selected mode and receives
 * changes through onMode, and followUpHint picks the hint from the mode and the current exchange
 * status. The tray draws nothing for an empty list and offers a start-now action only while active
 * is false. Each row reports its item to the callbacks by id.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.QueuedFollowUp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Queue mode always gives the queue hint, whatever the status. In Steer mode, the four statuses
 * that hold an exchange share one paused hint, Queued has its own hint, and every other status,
 * null included, falls to the general steer hint. For example, Steer with NeedsTakeover gives the
 * paused hint.
 */
fun followUpHint(mode: FollowUpMode, status: ExchangeStatus?): String =
    if (mode == FollowUpMode.Queue) tr(R.string.follow_up_queue_hint)
    else when (status) {
        is ExchangeStatus.Paused,
        is ExchangeStatus.WaitingUnlock,
        is ExchangeStatus.NeedsTakeover,
        is ExchangeStatus.NeedsConfirmation -> tr(R.string.follow_up_steer_hint_paused)
        is ExchangeStatus.Queued -> tr(R.string.follow_up_steer_hint_queued)
        else -> tr(R.string.follow_up_steer_hint)
    }

@Composable
internal fun FollowUpModeBar(
    mode: FollowUpMode,
    onMode: (FollowUpMode) -> Unit,
    status: ExchangeStatus?,
) {
    val c = MikaTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.testTag("follow-up-mode"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both pills get the same selected mode, so at most one of them is drawn as on.
            ModePill(FollowUpMode.Steer, mode, onMode, tr(R.string.follow_up_steer))
            ModePill(FollowUpMode.Queue, mode, onMode, tr(R.string.follow_up_queue))
        }
        Text(
            followUpHint(mode, status),
            Modifier.padding(start = 4.dp, top = 3.dp),
            color = c.ink3,
            style = MikaType.hint,
        )
    }
}

@Composable
private fun ModePill(
    value: FollowUpMode,
    selected: FollowUpMode,
    onMode: (FollowUpMode) -> Unit,
    label: String,
) {
    val c = MikaTheme.colors
    // The on flag drives the background, the text colour and the selected semantics together, so
    // the look and the accessibility state stay in step.
    val on = value == selected
    Box(
        Modifier
            .heightIn(min = 30.dp)
            .clip(MikaShapes.pill)
            .testTag(if (value == FollowUpMode.Steer) "follow-up-mode-steer" else "follow-up-mode-queue")
            .background(if (on) c.accent else c.fill)
            .clickable(onClickLabel = label, role = Role.Tab) { onMode(value) }
            .semantics { this.selected = on; contentDescription = label }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (on) c.onAccent else c.ink2, maxLines = 1, style = MikaType.hint)
    }
}

@Composable
internal fun FollowUpTray(
    items: List<QueuedFollowUp>,
    active: Boolean,
    onEdit: (String) -> Unit,
    onCancel: (String) -> Unit,
    onStartNow: () -> Unit,
) {
    // An empty list returns before any layout, so no header or padding is left behind.
    if (items.isEmpty()) return
    val c = MikaTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("follow-up-tray")
            .heightIn(max = 180.dp)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header joins the item count and a mode hint with a separator: the queue hint
            // while active, the idle hint otherwise. The weight lets this text shrink and
            // ellipsize so the start-now link keeps its room.
            Text(
                tr(R.string.follow_up_count, items.size) + " · " +
                    if (active) tr(R.string.follow_up_queue_hint) else tr(R.string.follow_up_idle_hint),
                Modifier.weight(1f),
                color = c.ink3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MikaType.hint,
            )
            // Start-now appears only when active is false, and it takes no id because it acts on
            // the queue as a whole.
            if (!active) {
                Text(
                    tr(R.string.follow_up_start_now),
                    Modifier
                        .clip(MikaShapes.pill)
                        .clickable(role = Role.Button) { onStartNow() }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = c.accent,
                    style = MikaType.hint,
                )
            }
        }
        items.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.fill)
                    .padding(start = 10.dp, top = 5.dp, end = 4.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon has a null content description, so accessibility services skip it as
                // decorative.
                Icon(MikaIcons.clock, null, Modifier.size(15.dp), tint = c.ink3)
                Text(
                    ChatCopy.plainTitle(item.text),
                    Modifier.weight(1f),
                    color = c.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MikaType.caption,
                )
                // Edit is enabled only when editableSteer accepts the item's text, while cancel is
                // always enabled. Both pass item.id rather than the text.
                TrayAction(tr(R.string.follow_up_edit), editableSteer(item.text), "follow-up-edit") { onEdit(item.id) }
                TrayAction(tr(R.string.follow_up_cancel), true, "follow-up-cancel") { onCancel(item.id) }
            }
        }
    }
}

/**
 * When enabled is false, the clickable ignores taps and the label dims to ink3 at half alpha. The
 * tag is the same in every row, so tests match one node per queued item.
 */
@Composable
private fun TrayAction(text: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    val c = MikaTheme.colors
    Text(
        text,
        Modifier
            .testTag(tag)
            .clip(MikaShapes.pill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (enabled) c.ink2 else c.ink3.copy(alpha = 0.5f),
        maxLines = 1,
        style = MikaType.hint,
    )
}
