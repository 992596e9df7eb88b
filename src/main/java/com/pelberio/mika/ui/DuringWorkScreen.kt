/*
 * The "while working" settings page: autonomy, screen and sound behaviour, step and token limits,
 * parallel tasks, Mika's own capabilities and the operating pace. Every value comes from the
 * caller and every change goes back through its callback; only the limit dialogs keep local
 * state (the custom text and whether the dialog is open).
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons

/** The step limits offered as one tap; any other value is entered as a custom number. */
val STEP_LIMIT_PRESETS = listOf(30, 60, 100)

/** The largest parallel-task ceiling the page offers. */
private const val PARALLEL_CHOICES = 3

/**
 * onBack goes to the scaffold's back action; each other callback gets its new value straight from
 * the row or dialog that changed it.
 */
@Composable
fun DuringWorkScreen(
    keepScreenOn: Boolean,
    onKeepScreenOn: (Boolean) -> Unit,
    muteTarget: Boolean,
    onMuteTarget: (Boolean) -> Unit,
    parallel: ParallelSetting?,
    onParallelMax: (Int) -> Unit,
    onBack: () -> Unit,
    autonomous: Boolean,
    onAutonomous: (Boolean) -> Unit,
    operatingPace: OperatingPace,
    onOperatingPace: (OperatingPace) -> Unit,
    selfConfig: Boolean,
    onSelfConfig: (Boolean) -> Unit,
    selfOperate: Boolean,
    onSelfOperate: (Boolean) -> Unit,
    pipOperate: Boolean,
    onPipOperate: (Boolean) -> Unit,
    externalSchedule: Boolean,
    onExternalSchedule: (Boolean) -> Unit,
    stepLimit: Int?,
    onStepLimit: (Int?) -> Unit,
    tokenBudget: Long?,
    onTokenBudget: (Long?) -> Unit,
) {
    // Plain remember: the dialog flags and custom texts are lost when the page is recreated.
    // Because they live here and not in the dialogs, the custom text survives closing and
    // reopening a dialog.
    val customLimit = remember { mutableStateOf("") }
    val editingLimit = remember { mutableStateOf(false) }
    val customTokenBudget = remember { mutableStateOf("") }
    val editingTokenBudget = remember { mutableStateOf(false) }

    PageScaffold(title = stringResource(R.string.settings_during_work), onBack = onBack) {
        // The helper returns column content, which is invoked here with the card's receiver scope.
        GroupCard { DuringWorkAutonomyColumnContent(onAutonomous, autonomous)(this) }

        GroupCard {
            // The rows receive the same MutableState objects the dialogs below read, so a change
            // made through those rows is seen by the dialogs.
            DuringWorkScreenRows(
                onKeepScreenOn, keepScreenOn, onMuteTarget, muteTarget, stepLimit, tokenBudget,
                parallel, customLimit, editingLimit, customTokenBudget, editingTokenBudget, onParallelMax,
            )
        }

        GroupCard {
            DuringWorkSelfConfigRow(selfConfig, onSelfConfig)
            DuringWorkSelfOperateColumnContent(onSelfOperate, selfOperate)(this)
            // Tapping the row toggles the value just as the switch does.
            ListRow(
                icon = MikaIcons.screens,
                title = stringResource(R.string.settings_pip_operate),
                subtitle = stringResource(R.string.settings_pip_operate_detail),
                onClick = { onPipOperate(!pipOperate) },
                trailing = { MikaSwitch(checked = pipOperate, onCheckedChange = onPipOperate) },
            )
            // Same pattern as above: a row tap sends the negated value.
            ListRow(
                icon = MikaIcons.alarm,
                title = stringResource(R.string.settings_external_schedule),
                subtitle = stringResource(R.string.settings_external_schedule_detail),
                onClick = { onExternalSchedule(!externalSchedule) },
                trailing = { MikaSwitch(checked = externalSchedule, onCheckedChange = onExternalSchedule) },
            )
        }

        GroupLabel(stringResource(R.string.settings_operating_pace))
        GroupCard {
            // Normal gets the "fast" title and any other pace gets the "human" one; only Human has
            // a subtitle. Picking the pace that is already selected sends nothing.
            OperatingPace.entries.forEachIndexed { i, pace ->
                RadioRow(
                    title = if (pace == OperatingPace.Normal) stringResource(R.string.settings_pace_fast) else stringResource(R.string.settings_pace_human),
                    selected = pace == operatingPace,
                    onClick = { if (pace != operatingPace) onOperatingPace(pace) },
                    subtitle = if (pace == OperatingPace.Human) stringResource(R.string.settings_pace_human_detail) else null,
                    first = i == 0,
                )
            }
        }
    }

    // The dialogs are composed after the scaffold, so they appear above the page. Picking saves
    // the value and closes the dialog; dismissing closes it without saving.
    if (editingLimit.value) {
        StepLimitDialog(
            current = stepLimit,
            custom = customLimit.value,
            onCustom = { customLimit.value = it },
            onPick = {
                onStepLimit(it)
                editingLimit.value = false
            },
            onDismiss = { editingLimit.value = false },
        )
    }
    // Same flow for the token budget: onPick saves and closes, dismiss only closes.
    if (editingTokenBudget.value) {
        TokenBudgetDialog(
            title = stringResource(R.string.settings_task_token_budget),
            description = stringResource(R.string.settings_token_budget_description),
            current = tokenBudget,
            custom = customTokenBudget.value,
            onCustom = { customTokenBudget.value = it },
            onPick = {
                onTokenBudget(it)
                editingTokenBudget.value = false
            },
            onDismiss = { editingTokenBudget.value = false },
        )
    }
}

/**
 * The parallel-task row: tapping steps the ceiling through 1..3. When the device allows fewer
 * tasks than chosen, the subtitle says how many actually run.
 */
@Composable
fun ParallelRow(setting: ParallelSetting, onParallelMax: (Int) -> Unit) {
    // Example: a ceiling of 3 on a device whose capability max is 2 gives a subtitle saying 2
    // tasks run.
    val limited = setting.capability.max < setting.ceiling
    // ceiling % 3 + 1 cycles 1→2, 2→3, 3→1. A stored value outside that range is pulled back in,
    // for example 5 gives 3.
    ListRow(
        icon = MikaIcons.apps,
        title = stringResource(R.string.settings_parallel_tasks),
        subtitle = if (limited) stringResource(R.string.settings_parallel_limited, setting.capability.max) else null,
        onClick = { onParallelMax(setting.ceiling % PARALLEL_CHOICES + 1) },
        value = { RowValue(setting.ceiling.toString()) },
    )
}

/** Off, one of the presets, or a custom positive number. */
@Composable
private fun StepLimitDialog(
    current: Int?,
    custom: String,
    onCustom: (String) -> Unit,
    onPick: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only a positive Int counts. Text such as "", "0", "-4", "abc" or a number too large for Int
    // gives null, which disables Save.
    val customValue = custom.toIntOrNull()?.takeIf { it > 0 }
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.settings_step_limit)) },
        content = {
            Column {
                // Off stores null, and it is the selected row whenever no limit is set.
                RadioRow(stringResource(R.string.settings_step_limit_off), current == null, { onPick(null) }, first = true)
                // A current limit that matches no preset, for example 45, leaves every preset
                // unselected.
                STEP_LIMIT_PRESETS.forEach { n ->
                    RadioRow(trPlural(R.plurals.chat_steps_n, n), current == n, { onPick(n) })
                }
                // The field is marked as an error only when it has text that does not parse; an
                // empty field is not an error.
                OutlinedTextField(
                    value = custom,
                    onValueChange = onCustom,
                    isError = custom.isNotEmpty() && customValue == null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirm = {
            TextButton(onClick = { customValue?.let(onPick) }, enabled = customValue != null) {
                // Save submits the parsed custom value and is enabled only while that value is
                // valid.
                Text(stringResource(R.string.save))
            }
        },
        dismiss = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
