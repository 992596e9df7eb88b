/*
 * Shows the locally scheduled plans held by TriggerRuntime, split into running and stopped lists
 * by their enabled flag. Each row shows the plan's schedule, its status and the result of its most
 * recent window. Tapping a row opens an action sheet, which leads to the editor dialog, to a
 * delete confirmation or to running the plan at once. Every change goes through act, which reloads
 * the snapshot and records any failure message. The exact-alarm permission is checked again on
 * every resume, so a warning card can prompt the user to grant it.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.trigger.ConditionNotify
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerSource
import com.pelberio.mika.core.trigger.TriggerWindow
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.task.ExactAlarmGuide
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.format.DateTimeFormatter
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/** 计划页：列出本地定时提醒、周期检查与条件检查。 */
@Composable
fun PlansScreen(context: Context, back: () -> Unit, openConversation: (String) -> Unit) {
    val onBack = back
    // The snapshot is read once, on first composition, and is replaced only by refresh(); changes
    // made elsewhere appear only after an action here succeeds.
    var snapshot by remember { mutableStateOf(TriggerRuntime.snapshot(context)) }
    // The id belongs to a conversation that is created as soon as the plus button is tapped,
    // before the editor is confirmed.
    var creating by remember { mutableStateOf<String?>(null) }   // 非空：在该线程建计划
    // editing, deleting and acting each drive one overlay; setting one back to null closes that
    // overlay.
    var editing by remember { mutableStateOf<TriggerDefinition?>(null) }
    var deleting by remember { mutableStateOf<TriggerDefinition?>(null) }
    var acting by remember { mutableStateOf<TriggerDefinition?>(null) }
    // Holds the last failure message and is cleared by the next successful act call.
    var error by remember { mutableStateOf<String?>(null) }
    // 0 = 运行中，1 = 已停止；跨配置变更保留。
    var segment by rememberSaveable { mutableIntStateOf(0) }
    // Re-read on resume so the warning card disappears after the user returns from system settings
    // with the permission granted.
    var exact by remember { mutableStateOf(TriggerRuntime.canScheduleExactly(context)) }

    fun refresh() { snapshot = TriggerRuntime.snapshot(context) }
    // Runs the block, then refreshes and clears the error; any exception from either step sets
    // error to its message, or to op_failed when it has none. It returns true only when both steps
    // succeed, and the editor dialogs use this to decide whether to close.
    fun act(block: () -> Unit) = runCatching { block(); refresh(); error = null }.onFailure {
        error = it.message ?: tr(R.string.op_failed)
    }.isSuccess

    BackHandler(onBack = onBack)
    // The Unit key keeps one effect for the screen's lifetime, and its body runs on each resume;
    // nothing needs undoing on pause.
    LifecycleResumeEffect(Unit) {
        exact = TriggerRuntime.canScheduleExactly(context)
        onPauseOrDispose { }
    }

    // partition keeps the sorted order, so both lists run by next fire time; for example, next
    // times 9:00 (on), 8:00 (off) and 7:00 (on) give running [7:00, 9:00] and stopped [8:00].
    val (running, stopped) = snapshot.triggers.sortedBy { it.nextAtMs }.partition { it.enabled }
    val shown = if (segment == 0) running else stopped

    SubPage(
        title = tr(R.string.drawer_plans), onBack = onBack,
        right = {
            BarIconButton(MikaIcons.plus, contentDescription = tr(R.string.plans_add),
                onClick = { creating = ConversationStore.shared(context).newConversation() })
        },
    ) {
        // 未获得精确闹钟权限时，引导用户去系统设置开启。
        if (!exact) {
            // Shown only while exact scheduling is unavailable.
            StateCard(
                icon = MikaIcons.alarm,
                title = ExactAlarmGuide.TITLE,
                body = tr(R.string.plans_alarm_body),
                tone = TileTone.Warn,
            ) {
                // Wrapped in act so an exception from startActivity shows as the page error
                // instead of escaping the click handler.
                MikaButton(tr(R.string.turn_on_go),
                    onClick = { act { context.startActivity(TriggerRuntime.exactAlarmSettings(context)) } },
                    kind = ButtonKind.Primary, size = ButtonSize.Small)
            }
        }
        // The counts come from the full running and stopped lists, whichever segment is selected.
        SegmentedControl(
            labels = listOf(
                tr(R.string.plans_running_n, running.size),
                tr(R.string.plans_stopped_n, stopped.size),
            ),
            selected = segment,
            onSelected = { segment = it },
            testTags = listOf("plans-segment-running", "plans-segment-stopped"),
        )
        error?.let {
            Text(
                it, color = MikaTheme.colors.bad, style = MikaType.caption,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // The message depends on whether there are no plans at all or only none in the chosen
        // segment.
        if (shown.isEmpty()) {
            GroupLabel("")
            EmptyNote(
                when {
                    snapshot.triggers.isEmpty() -> tr(R.string.plans_empty)
                    segment == 0 -> tr(R.string.plans_none_running)
                    else -> tr(R.string.plans_none_stopped)
                },
            )
        } else {
            // The header counts only the plans in the selected segment.
            GroupLabel(trPlural(R.plurals.settings_count_tasks, shown.size))
            GroupCard {
                // last is the window with the latest dueAtMs for this plan, or null when it has
                // none.
                shown.forEachIndexed { i, plan ->
                    PlanRow(
                        plan = plan,
                        last = snapshot.windows.filter { it.triggerId == plan.id }.maxByOrNull { it.dueAtMs },
                        first = i == 0,
                        onClick = { acting = plan },
                        onToggle = { enabled -> act { TriggerRuntime.setEnabled(context, plan.id, enabled) } },
                    )
                }
            }
        }
        FooterNote(tr(R.string.plans_footer))
    }

    acting?.let { plan ->
        val openTitle = tr(R.string.plans_open_chat)
        val runNowTitle = tr(R.string.plans_run_now)
        val editTitle = tr(R.string.plans_edit_time)
        val deleteTitle = tr(R.string.confirm_delete)
        // The sheet title falls back to the goal when the plan has no reminder text.
        val title = plan.reminderText ?: plan.goal
        ActionSheet(title = title, actions = listOf(
            SheetAction(openTitle) { openConversation(plan.threadId) },
            SheetAction(runNowTitle) {
                // Run now goes through act so the new window state shows up after the refresh.
                act { TriggerRuntime.runNow(context, plan.id) }
            },
            SheetAction(editTitle) { editing = plan },
            SheetAction(deleteTitle, destructive = true) {
                deleting = plan
            },
        ), onDismiss = { acting = null })
    }

    // The dialog closes only if scheduling succeeds; otherwise it stays open and the page shows
    // the error.
    creating?.let { threadId ->
        PlanEditorDialog(existing = null, threadId = threadId, onDismiss = { creating = null }) { plan ->
            if (act { TriggerRuntime.schedule(context, plan) }) creating = null
        }
    }
    // Edits keep the plan's thread and pass overwrite = true, so the stored plan with the same id
    // is replaced.
    editing?.let { plan ->
        PlanEditorDialog(existing = plan, threadId = plan.threadId, onDismiss = { editing = null }) { updated ->
            if (act { TriggerRuntime.schedule(context, updated, overwrite = true) }) editing = null
        }
    }
    // The dialog closes whether or not removal succeeds; a failure appears as the page error.
    deleting?.let { plan ->
        MikaDialog(
            onDismiss = { deleting = null },
            title = {
                Text(tr(R.string.plans_delete_title))
            },
            text = { Text(plan.goal) },
            confirmButton = {
                TextButton(onClick = {
                    act { TriggerRuntime.remove(context, plan.id) }
                    deleting = null
                }) { Text(tr(R.string.confirm_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(tr(R.string.confirm_cancel)) }
            },
        )
    }
}

/** 一条计划。整行可点（打开操作面板）。 */
@Composable
private fun PlanRow(
    plan: TriggerDefinition,
    last: TriggerWindow?,
    first: Boolean,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    // An enabled plan always reads as running. Otherwise the state of its last window decides the
    // label, and no window or an in-progress state falls to paused.
    val status = when {
        plan.enabled -> tr(R.string.drawer_running)
        last?.state == TriggerWindowState.Delivered -> tr(R.string.plans_done)
        last?.state == TriggerWindowState.Skipped -> tr(R.string.plans_checked)
        last?.state == TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
        last?.state == TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
        else -> tr(R.string.chat_paused)
    }
    // A calendar time takes precedence over an interval. For example, calendarDays [1, 3] give the
    // short names for Monday and Wednesday, an empty list means every day, and values outside 1..7
    // print as "?".
    val schedule = when {
        plan.calendarTime != null -> {
            val days = if (plan.calendarDays.isEmpty()) tr(R.string.plans_every_day) else
                plan.calendarDays.joinToString(tr(R.string.list_sep)) { day ->
                    if (day in 1..7) DayOfWeek.of(day).getDisplayName(
                        java.time.format.TextStyle.SHORT, uiLocale(),
                    ) else "?"
                }
            "$days ${plan.calendarClocks().joinToString(tr(R.string.list_sep))} (${plan.calendarZone})"
        }
        // Integer division truncates the interval to whole minutes; for example, 90_000 ms shows
        // as 1 minute.
        plan.intervalMs != null -> trPlural(R.plurals.plans_every_minutes, (plan.intervalMs!! / 60_000L).toInt())
        else -> tr(R.string.plans_once)
    }
    // 停用的计划显示状态，而不是下一次时间。
    val subtitle = (if (plan.enabled) tr(R.string.plans_next, schedule, formatPlanTime(plan.nextAtMs))
    else "$schedule · $status")
        .let { timing ->
            plan.conditionGoal?.let {
                // The condition wording depends on notifyWhen: EachTimeMet gets its own text, and
                // every other value shares the plain condition text. Either way the timing text
                // goes inside it, and the source label is prefixed afterwards.
                tr(
                    if (plan.notifyWhen == ConditionNotify.EachTimeMet)
                        R.string.plans_condition_each else R.string.plans_condition,
                    it, timing,
                )
            } ?: timing
        }
        .let { "${planSourceLabel(plan.source)} · $it" }
    // The switch can always turn a plan off. A stopped plan can be turned back on only if it
    // recurs or has never had a window. The detail line turns green only for a delivered window.
    ListRow(
        title = plan.reminderText ?: plan.goal,
        subtitle = subtitle,
        first = first,
        onClick = onClick,
        trailing = {
            MikaSwitch(plan.enabled, onToggle, enabled = plan.enabled || plan.intervalMs != null
                    || plan.calendarTime != null || last == null)
        },
        detail = last?.let { planLastResult(plan, it) } ?: tr(R.string.plans_never_run),
        detailColor = if (last?.state == TriggerWindowState.Delivered)
            MikaTheme.colors.ok else MikaTheme.colors.ink3,
    )
}

/**
 * Formats in the device's default zone, not in the plan's calendarZone.
 */
private fun formatPlanTime(value: Long): String =
    PlansTimeFormat.format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))

/**
 * A fixed pattern, so the output does not depend on the UI locale.
 */
private val PlansTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * This when is exhaustive over TriggerSource, so adding a source without a label here fails to
 * compile.
 */
private fun planSourceLabel(source: TriggerSource): String = when (source) {
    TriggerSource.User -> tr(R.string.plans_source_user)
    TriggerSource.Model -> tr(R.string.plans_source_model)
    TriggerSource.External -> tr(R.string.plans_source_external)
}

/**
 * lastValue belongs to the plan, not to the window, and is shown only when the window ended in
 * Skipped, ActionDispatched or Delivered.
 */
private fun planLastResult(plan: TriggerDefinition, window: TriggerWindow): String {
    val value = plan.lastValue?.takeIf {
        window.state in setOf(
            TriggerWindowState.Skipped, TriggerWindowState.ActionDispatched, TriggerWindowState.Delivered,
        )
    }
    return if (value != null) tr(
        R.string.plans_last_value, formatPlanTime(window.dueAtMs), planWindowLabel(window), value,
    ) else tr(R.string.plans_last, formatPlanTime(window.dueAtMs), planWindowLabel(window))
}

/**
 * For Skipped windows the reason string picks the label, and any unrecognised reason reads as
 * unchanged.
 */
private fun planWindowLabel(window: TriggerWindow): String = when (window.state) {
    TriggerWindowState.Delivered -> tr(R.string.plans_delivered)
    TriggerWindowState.Skipped -> when (window.reason) {
        "cooldown" -> tr(R.string.plans_cooldown)
        "condition_not_met" -> tr(R.string.plans_not_met)
        "plan_edited" -> tr(R.string.trace_cancelled)
        else -> tr(R.string.plans_unchanged)
    }
    TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
    TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
    // All in-progress states share one "running now" label.
    TriggerWindowState.Claimed,
    TriggerWindowState.Dispatched,
    TriggerWindowState.ActionDispatched -> tr(R.string.plans_running_now)
}
