/*
 * Renders the editable form for a plan draft as one vertically scrolling column, where every
 * control reads from draft and writes back by replacing draft.value with a copy that changes one
 * field. The task/reminder mode and the repeat mode decide which fields appear, so changing either
 * one reshapes the form on the next recomposition. The caller passes in preview and candidate. A
 * non-null preview lists upcoming times. Once attempted is true and there is no preview, the
 * reason from candidate is shown instead. PlanField wraps the outlined text field that every text
 * input uses.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.ConditionNotify
import com.pelberio.mika.core.trigger.PlanDraft
import com.pelberio.mika.core.trigger.PlanRepeat
import com.pelberio.mika.core.trigger.PlanValidationException
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.formatPlanEditorTime
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.ZoneId

/**
 * The draft and attempted states are owned by the caller. This body only writes draft, and only
 * reads attempted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlanEditorDialogBody(
    draft: MutableState<PlanDraft>,
    preview: TriggerDefinition?,
    candidate: Result<TriggerDefinition>,
    attempted: MutableState<Boolean>,
) {
        // The column scrolls because the tallest combination of fields (weekly repeat in task mode
        // with a condition) can exceed the dialog height.
        Column(
            modifier = androidx.compose.ui.Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val reminderOptions = listOf(tr(R.string.plans_task_mode), tr(R.string.plans_reminder_mode))
            // Choosing reminder (index 1) clears condition and cooldownMinutes, because the
            // condition block is hidden in reminder mode and would otherwise keep stale values in
            // the draft. Switching back to task leaves them empty.
            SegmentedControl(
                options = reminderOptions,
                selected = if (draft.value.reminder) 1 else 0,
                onSelect = {
                    draft.value = draft.value.copy(
                        reminder = it == 1,
                        condition = if (it == 1) "" else draft.value.condition,
                        cooldownMinutes = if (it == 1) "" else draft.value.cooldownMinutes,
                    )
                },
                segmentTags = listOf("plan-editor-task", "plan-editor-reminder"),
            )
            Spacer(androidx.compose.ui.Modifier.height(10.dp))
            PlanField(
                value = draft.value.content,
                onValueChange = { draft.value = draft.value.copy(content = it) },
                label = tr(if (draft.value.reminder) R.string.plans_content_reminder else R.string.plans_content_task),
                testTag = "plan-editor-content",
                singleLine = false,
            )
            Spacer(androidx.compose.ui.Modifier.height(10.dp))
            val repeatOptions = listOf(
                tr(R.string.plans_once),
                tr(R.string.plans_repeat_interval),
                tr(R.string.plans_every_day),
                tr(R.string.plans_repeat_weekly),
            )
            // The selection uses the enum ordinal, and onSelect maps the index back through
            // PlanRepeat.entries, so repeatOptions must follow the enum order. For example,
            // tapping the third segment gives index 2, which becomes entries[2]. Zone text that
            // ZoneId.of rejects, such as a half-typed zone, falls back to the system zone instead
            // of throwing. dayOfWeek.value runs from 1 for Monday to 7 for Sunday.
            SegmentedControl(
                options = repeatOptions,
                selected = draft.value.repeat.ordinal,
                onSelect = {
                    val selected = PlanRepeat.entries[it]
                    // Switching to weekly with no days picked preselects today in the plan's zone.
                    val today = java.time.Instant.now()
                        .atZone(runCatching { ZoneId.of(draft.value.zone) }.getOrDefault(ZoneId.systemDefault()))
                        .dayOfWeek.value
                    draft.value = draft.value.copy(
                        repeat = selected,
                        weekdays = if (selected == PlanRepeat.Weekly && draft.value.weekdays.isEmpty()) {
                            // In every other case the existing weekdays are kept, even when
                            // leaving weekly, so returning to weekly restores the earlier picks.
                            setOf(today)
                        } else draft.value.weekdays,
                    )
                },
                segmentTags = listOf(
                    "plan-editor-once",
                    "plan-editor-interval",
                    "plan-editor-daily",
                    "plan-editor-weekly",
                ),
            )
            Spacer(androidx.compose.ui.Modifier.height(10.dp))
            // Once and Interval take a first start time, while Daily and Weekly use the clock
            // field instead. Each optional block ends with its own spacer, so a hidden field
            // leaves no gap.
            if (draft.value.repeat in setOf(PlanRepeat.Once, PlanRepeat.Interval)) {
                PlanField(
                    value = draft.value.firstAt,
                    onValueChange = { draft.value = draft.value.copy(firstAt = it) },
                    label = tr(R.string.plans_edit_label),
                    testTag = "plan-editor-first-at",
                )
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
            }
            // The number keyboard only changes the on-screen keys, so the value stays a raw string
            // and is not checked here.
            if (draft.value.repeat == PlanRepeat.Interval) {
                PlanField(
                    value = draft.value.intervalMinutes,
                    onValueChange = { draft.value = draft.value.copy(intervalMinutes = it) },
                    label = tr(R.string.plans_interval_minutes),
                    testTag = "plan-editor-interval-minutes",
                    keyboardType = KeyboardType.Number,
                )
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
            }
            // The placeholder hints that several times can be entered, separated by commas.
            if (draft.value.repeat in setOf(PlanRepeat.Daily, PlanRepeat.Weekly)) {
                PlanField(
                    value = draft.value.clock,
                    onValueChange = { draft.value = draft.value.copy(clock = it) },
                    label = tr(R.string.plans_clock),
                    testTag = "plan-editor-clock",
                    placeholder = "08:00, 12:30, 20:00",
                )
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
            }
            if (draft.value.repeat == PlanRepeat.Weekly) {
                // FlowRow wraps the chips onto extra rows when the dialog is too narrow for all of
                // them.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlanEditorWeekdayButtons(draft) }
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
            }
            // The zone is free text and always shown. The same text drives the weekday
            // preselection above and the preview's fallback zone below.
            PlanField(
                value = draft.value.zone,
                onValueChange = { draft.value = draft.value.copy(zone = it) },
                label = tr(R.string.plans_zone),
                testTag = "plan-editor-zone",
            )
            // The spacer comes first here because the zone field has no trailing spacer.
            if (!draft.value.reminder) {
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
                PlanField(
                    value = draft.value.condition,
                    onValueChange = { draft.value = draft.value.copy(condition = it) },
                    label = tr(R.string.plans_condition_optional),
                    testTag = "plan-editor-condition",
                    singleLine = false,
                )
                // The notify choice and cooldown appear only when the condition has non-blank
                // text. Blanking the condition hides them but keeps their values in the draft.
                if (draft.value.condition.isNotBlank()) {
                    Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    // Index 0 maps to BecomesMet and index 1 to EachTimeMet, and the same mapping
                    // is used when reading the draft back.
                    SegmentedControl(
                        options = listOf(
                            tr(R.string.plans_notify_change),
                            tr(R.string.plans_notify_each),
                        ),
                        selected = if (draft.value.notifyWhen == ConditionNotify.BecomesMet) 0 else 1,
                        onSelect = {
                            draft.value = draft.value.copy(
                                notifyWhen = if (it == 0) ConditionNotify.BecomesMet else ConditionNotify.EachTimeMet,
                            )
                        },
                        segmentTags = listOf("plan-editor-notify-change", "plan-editor-notify-each"),
                    )
                    Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    PlanField(
                        value = draft.value.cooldownMinutes,
                        onValueChange = { draft.value = draft.value.copy(cooldownMinutes = it) },
                        label = tr(R.string.plans_cooldown_minutes),
                        testTag = "plan-editor-cooldown",
                        keyboardType = KeyboardType.Number,
                    )
                }
            }
            // Both switches show in every mode, so whenIdle and enabled are never cleared by mode
            // changes.
            PlanSwitch(
                label = tr(R.string.plans_when_idle),
                checked = draft.value.whenIdle,
                onCheckedChange = { draft.value = draft.value.copy(whenIdle = it) },
                testTag = "plan-editor-idle",
            )
            PlanSwitch(
                label = tr(R.string.plans_enabled),
                checked = draft.value.enabled,
                onCheckedChange = { draft.value = draft.value.copy(enabled = it) },
                testTag = "plan-editor-enabled",
            )
            preview?.let { definition ->
                Spacer(androidx.compose.ui.Modifier.height(8.dp))
                Text(tr(R.string.plans_preview), color = MikaTheme.colors.ink3, style = MikaType.caption)
                // The definition's calendarZone wins when present. Otherwise the raw zone text
                // from the draft is used both for formatting and for the label in parentheses.
                val zone = definition.calendarZone ?: draft.value.zone
                // This runs on every recomposition with the current time and 3. Each returned
                // instant becomes a line numbered from 1, such as "1  <time> (<zone>)" for index
                // 0, tagged plan-editor-preview-0.
                com.pelberio.mika.core.trigger.upcoming(definition, System.currentTimeMillis(), 3)
                    .forEachIndexed { index, instant ->
                        Text(
                            "${index + 1}  ${formatPlanEditorTime(instant, zone)} ($zone)",
                            color = MikaTheme.colors.ink3,
                            style = MikaType.caption,
                            modifier = androidx.compose.ui.Modifier.testTag("plan-editor-preview-$index"),
                        )
                    }
            }
            // Before the first attempt, invalid input shows no error. Afterwards, a missing
            // preview is what signals an invalid draft.
            if (attempted.value && preview == null) {
                // A reason exists only when candidate failed with a PlanValidationException. A
                // success or any other exception yields null, and the generic op_failed text is
                // shown instead.
                val reason = (candidate.exceptionOrNull() as? PlanValidationException)?.reason
                Spacer(androidx.compose.ui.Modifier.height(8.dp))
                Text(
                    reason?.let { planValidationText(it) } ?: tr(R.string.op_failed),
                    color = MikaTheme.colors.bad,
                    style = MikaType.caption,
                    modifier = androidx.compose.ui.Modifier.testTag("plan-editor-error"),
                )
            }
        }
}

/**
 * The field is single-line by default. Callers turn that off for content and condition, which may
 * span lines.
 */
@Composable
internal fun PlanField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    placeholder: String? = null,
) {
    // The placeholder slot gets a lambda only when placeholder is non-null, so null leaves the
    // field without a placeholder.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .testTag(testTag),
        textStyle = MikaType.body,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        placeholder = placeholder?.let { { Text(it) } },
        label = { Text(label) },
    )
}
