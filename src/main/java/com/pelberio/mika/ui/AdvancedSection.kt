/*
 * Renders the sandbox part of the settings page: a network switch, a reset row, disk usage per
 * workspace and confirmation dialogs for each destructive action. AdvancedSettings owns the data.
 * It holds SandboxState and a SandboxUsageReader, loads usage on the IO dispatcher and passes
 * plain values and callbacks to the stateless AdvancedSection. Dialog visibility lives in
 * AdvancedSection's own remembered flags, and the callbacks only fire after the user confirms.
 * Every clear, and the reset through a callback, bumps a reload counter, which re-runs the usage
 * load.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.SandboxUsageReader
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.terminal.TerminalLauncher
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页「高级」分组：网络开关、重置、沙盒占用与清空。卡片体为 [AdvancedSection]。
 */
@Composable
fun AdvancedSettings() {
    val ctx = LocalContext.current
    // Remembered so SandboxState.get runs once while this composable stays in composition, not on
    // every recomposition.
    val state = remember { SandboxState.get(ctx) }
    val status by state.status.collectAsState()
    // Local copy read once from state.networkAllowed; onNetworkChange writes both the state and
    // this copy, so the switch redraws at once.
    var network by remember { mutableStateOf(state.networkAllowed) }

    // 占用按会话统计：会话列表来自 MikaApp，busy 集取自终端任务的活动会话。
    val app = ctx.applicationContext as MikaApp
    val reader = remember {
        // The conversation list and the busy set are passed as lambdas, so their values are
        // fetched whenever the reader invokes them, not fixed when the reader is remembered.
        SandboxUsageReader(SandboxDirs(ctx), { app.conversations.list() }, { app.taskState.activeConversations.value })
    }
    // Stays null until the first load finishes; AdvancedSection shows no usage group while it is
    // null.
    var usage by remember { mutableStateOf<SandboxUsage?>(null) }
    // Counter used only as the LaunchedEffect key: each change, for example 0 to 1 after a clear,
    // restarts the effect and loads usage again.
    var reload by remember { mutableIntStateOf(0) }
    // The load runs on Dispatchers.IO, and the result is assigned back on the composition's
    // dispatcher.
    LaunchedEffect(reload) { usage = withContext(Dispatchers.IO) { reader.load() } }
    val scope = rememberCoroutineScope()
    // 清空后无论成败都重读占用。
    fun clearing(block: suspend () -> Unit) {
        // runCatching discards any exception from the clear so the increment always runs; the
        // coroutine belongs to the composition scope and is cancelled if this leaves composition.
        scope.launch { runCatching { block() }; reload++ }
    }

    // resetSandbox receives a callback that bumps reload; opening a terminal does nothing for a
    // workspace whose conversationId is null.
    AdvancedSection(
        status = status,
        networkAllowed = network,
        isolationIssue = state.isolationIssue != null,
        onNetworkChange = { state.networkAllowed = it; network = it },
        onReset = { scope.launch { resetSandbox(ctx, { reload++ }) } },
        usage = usage,
        onOpenTerminal = { ws -> ws.conversationId?.let { TerminalLauncher.open(ctx, it, ws.title) } },
        onClearWorkspace = { ws -> clearing { reader.clearWorkspace(ws) } },
        onClearAll = { clearing { reader.clearAll() } },
    )
}

@Composable
fun AdvancedSection(
    status: SandboxStatus,
    networkAllowed: Boolean,
    isolationIssue: Boolean,
    onNetworkChange: (Boolean) -> Unit,
    onReset: () -> Unit,
    usage: SandboxUsage? = null,
    onOpenTerminal: (WorkspaceUsage) -> Unit = {},
    onClearWorkspace: (WorkspaceUsage) -> Unit = {},
    onClearAll: () -> Unit = {},
) {
    // Unsupported sandboxes render nothing at all, not even the network switch.
    if (status is SandboxStatus.Unsupported) return
    // Drives the reset confirmation dialog shown at the end.
    var confirming by remember { mutableStateOf(false) }
    // 单空间「释放」二次确认的目标（null=未开）；清空全部用 clearingAll。
    var clearing by remember { mutableStateOf<WorkspaceUsage?>(null) }
    var clearingAll by remember { mutableStateOf(false) }

    // 网络开关 + 重置同组，置于占用之前。
    GroupCard {
        ListRow(
            icon = MikaIcons.link, title = SandboxCopy.NETWORK_TITLE, subtitle = SandboxCopy.NETWORK_SUBTITLE,
            showDivider = true,
            trailing = {
                MikaSwitch(checked = networkAllowed, onCheckedChange = onNetworkChange)
            },
        )
        // The explanation turns to the warn colour while network access is on and stays ink3
        // otherwise.
        Note(SandboxCopy.NETWORK_EXPLAIN, color = if (networkAllowed) MikaTheme.colors.warn else MikaTheme.colors.ink3)
        if (isolationIssue) Note(SandboxCopy.ISOLATION_UNAVAILABLE, color = MikaTheme.colors.bad)
        // While status is Installing, onClick is null, so the reset row cannot be tapped.
        ListRow(
            icon = MikaIcons.close, title = tr(R.string.sandbox_reset),
            subtitle = SandboxCopy.resetSubtitle(status),
            titleColor = MikaTheme.colors.bad, tone = TileTone.Bad,
            onClick = if (status is SandboxStatus.Installing) null else ({ confirming = true }),
        )
    }

    // 占用分组：只读统计 + 逐空间行（含清空全部）。
    usage?.let { u ->
        UsageGroup(u, onOpenTerminal = onOpenTerminal,
            onClear = { clearing = it }, onClearAll = { clearingAll = true })
    }

    // 单空间「释放」二次确认（弹窗，与重置/清空全部一致）。
    clearing?.let { ws ->
        MikaDialog(
            onDismiss = { clearing = null },
            title = { Text(tr(R.string.sandbox_clear_title)) },
            body = { Text(SandboxCopy.clearBody(ws)) },
            actions = {
                TextButton(onClick = { clearing = null; onClearWorkspace(ws) }) { Text(tr(R.string.action_confirm)) }
            },
            dismissAction = { TextButton(onClick = { clearing = null }) { Text(tr(R.string.cancel)) } },
        )
    }
    // Each dialog clears its flag before calling the action, so confirming closes it; cancel and
    // outside dismissal only clear the flag and run nothing.
    if (clearingAll) {
        MikaDialog(
            onDismiss = { clearingAll = false },
            title = { Text(tr(R.string.sandbox_clear_all_title)) },
            body = { Text(tr(R.string.sandbox_clear_all_body)) },
            actions = {
                TextButton(onClick = { clearingAll = false; onClearAll() }) { Text(tr(R.string.action_confirm)) }
            },
            dismissAction = { TextButton(onClick = { clearingAll = false }) { Text(tr(R.string.cancel)) } },
        )
    }

    // The reset action runs only from this confirm button, never directly from the row.
    if (confirming) {
        MikaDialog(
            onDismiss = { confirming = false },
            title = { Text(tr(R.string.sandbox_reset_title)) },
            body = { Text(tr(R.string.sandbox_reset_body)) },
            actions = {
                TextButton(onClick = { confirming = false; onReset() }) { Text(tr(R.string.action_confirm)) }
            },
            dismissAction = { TextButton(onClick = { confirming = false }) { Text(tr(R.string.cancel)) } },
        )
    }
}

// 行下方的灰色说明，与行标题左对齐。
@Composable
private fun Note(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(start = 60.dp, end = 16.dp, bottom = 10.dp),
        color = color, style = MikaType.hint,
    )
}

// 沙盒占用 + 逐空间清空。
@Composable
private fun UsageGroup(
    usage: SandboxUsage,
    onOpenTerminal: (WorkspaceUsage) -> Unit,
    onClear: (WorkspaceUsage) -> Unit,
    onClearAll: () -> Unit,
) {
    val c = MikaTheme.colors
    GroupLabel(title = SandboxCopy.USAGE_TITLE)
    GroupCard {
        // usageRows yields title and byte pairs; only index 0 draws a divider, so two rows get a
        // single line between them.
        SandboxCopy.usageRows(usage).forEachIndexed { i, (title, bytes) ->
            ListRow(icon = null, title = title, showDivider = i == 0,
                trailing = { UsageBar(bytes) })
        }
    }
    // 每个空间一行：点击释放，尾部操作含打开终端。
    if (usage.workspaces.isNotEmpty()) {
        // The top padding separates the workspace card from the summary card above.
        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            // Each workspace row draws a divider unless it is the last one; the clear-all row draws its own.
            usage.workspaces.forEachIndexed { i, ws ->
                ListRow(
                    icon = null,
                    title = SandboxCopy.workspaceTitle(ws),
                    subtitle = if (ws.busy) tr(R.string.sandbox_usage_busy) else null,
                    showDivider = i < usage.workspaces.lastIndex,
                    trailing = {
                        WorkspaceActions(ws, onOpenTerminal, c)
                    },
                    // 使用中的空间不可点击释放。
                    onClick = if (ws.busy) null else ({ onClear(ws) }),
                )
            }
            // 仍有空闲空间时才给清空全部入口。
            if (usage.workspaces.any { !it.busy }) {
                // Hidden when every workspace is busy; for example, with three workspaces all
                // busy, no clear-all entry appears.
                ListRow(
                    icon = null, title = SandboxCopy.CLEAR_ALL, titleColor = c.bad,
                    onClick = onClearAll,
                )
            }
        }
    }
    // This note is always shown, even when the workspace list is empty.
    Text(
        text = SandboxCopy.USAGE_NOTE,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
        color = c.ink3, style = MikaType.hint,
    )
}
