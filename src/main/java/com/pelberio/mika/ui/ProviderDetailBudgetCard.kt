/*
 * Shows a provider's daily token budget row and, on tap, prepares the shared state that the budget
 * editor reads. The row shows the formatted budget, or the unlimited label when no budget is set.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.usage.TokenBudgetLimits
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
private fun ColumnScope.ProviderDetailBudgetCard(
    provider: Provider,
    customBudget: MutableState<String>,
    budgetSaveFailed: MutableState<Boolean>,
    editingBudget: MutableState<Boolean>,
) {
    ListRow(
        icon = MikaIcons.clock,
        label = stringResource(R.string.models_daily_token_budget),
        value = provider.dailyTokenBudget?.let(::tokenBudgetNumber)
            ?: stringResource(R.string.settings_token_budget_unlimited),
        enabled = true,
        onClick = remember(provider) {
            {
                // Only a budget that is not a preset fills the custom field; a preset value or no
                // budget leaves it empty.
                customBudget.value = provider.dailyTokenBudget
                    ?.takeIf { it !in TokenBudgetLimits.PRESETS }
                    ?.toString().orEmpty()
                // Clears any earlier save failure before the editor opens.
                budgetSaveFailed.value = false
                editingBudget.value = true
            }
        },
    )
}
