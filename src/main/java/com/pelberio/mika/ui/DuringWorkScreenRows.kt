/*
 * Renders the during-work settings rows into a caller's column: two switch rows, a step-limit row,
 * a token-budget row and an optional parallel row. It holds no state of its own. The toggles
 * report the flipped value through callbacks. The two limit rows write into caller-owned
 * MutableState pairs, filling the text field first and then raising the editing flag.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.usage.TokenBudgetLimits
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
fun ColumnScope.DuringWorkScreenRows(
    onKeepScreenOn: (Boolean) -> Unit,
    keepScreenOn: Boolean,
    onMuteTarget: (Boolean) -> Unit,
    muteTarget: Boolean,
    stepLimit: Int?,
    tokenBudget: Long?,
    parallel: ParallelSetting?,
    customLimit: MutableState<String>,
    editingLimit: MutableState<Boolean>,
    customTokenBudget: MutableState<String>,
    editingTokenBudget: MutableState<Boolean>,
    onParallelMax: (Int) -> Unit,
) {
    // Tapping the row and using the switch both report the new value. The row sends the negation
    // of keepScreenOn, so the caller must pass the updated value back for the next tap to flip
    // again.
    ListRow(
        icon = MikaIcons.sun,
        title = stringResource(R.string.settings_keep_on),
        subtitle = stringResource(R.string.settings_keep_on_sub),
        showDivider = true,
        onClick = { onKeepScreenOn(!keepScreenOn) },
        trailing = {
            MikaSwitch(
                checked = keepScreenOn,
                onCheckedChange = onKeepScreenOn,
            )
        },
    )
    ListRow(
        icon = MikaIcons.mute,
        title = stringResource(R.string.settings_mute),
        subtitle = stringResource(R.string.settings_mute_sub),
        showDivider = false,
        onClick = { onMuteTarget(!muteTarget) },
        trailing = {
            MikaSwitch(
                checked = muteTarget,
                onCheckedChange = onMuteTarget,
            )
        },
    )
    // A null limit shows the off label. On tap, a limit such as 37 that isn't a preset prefills
    // "37", while a preset or null leaves the field empty. The field is written before the editing
    // flag is raised.
    ListRow(
        icon = MikaIcons.clock,
        title = stringResource(R.string.settings_step_limit),
        subtitle = stepLimit?.let { trPlural(R.plurals.chat_steps_n, it) }
            ?: stringResource(R.string.settings_step_limit_off),
        showDivider = false,
        onClick = {
            // Prefill the custom field only when the current value isn't one of the presets
            customLimit.value = stepLimit?.takeIf { it !in STEP_LIMIT_PRESETS }?.toString().orEmpty()
            editingLimit.value = true
        },
    )
    // Follows the same prefill rule as the step limit, checked against TokenBudgetLimits.PRESETS;
    // a null budget shows the unlimited label.
    ListRow(
        icon = MikaIcons.clock,
        title = stringResource(R.string.settings_task_token_budget),
        subtitle = tokenBudget?.let { tokenBudgetNumber(it) }
            ?: stringResource(R.string.settings_token_budget_unlimited),
        showDivider = false,
        onClick = {
            customTokenBudget.value = tokenBudget?.takeIf { it !in TokenBudgetLimits.PRESETS }?.toString().orEmpty()
            editingTokenBudget.value = true
        },
    )
    // The row is skipped entirely when the parallel setting is null.
    parallel?.let { ParallelRow(it, onParallelMax) }
}
