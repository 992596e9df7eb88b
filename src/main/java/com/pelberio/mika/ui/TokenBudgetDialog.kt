/*
 * Renders a stateless token-budget picker whose choices leave only through callbacks. Radio rows
 * call onPick right away with null or a preset. The caller owns the custom text: each edit goes
 * out through onCustom and comes back as custom on the next composition. The caller must therefore
 * keep both the edited text and the chosen budget, since nothing here is remembered between
 * compositions.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.usage.TokenBudgetLimits
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaTheme

import java.text.NumberFormat

/**
 * Formats with the default locale's digit grouping, so 10000 becomes "10,000" in an English
 * locale. It is used for both the preset labels and the range in the invalid-input message.
 */
fun tokenBudgetNumber(value: Long): String = NumberFormat.getIntegerInstance().format(value)

/**
 * A radio-style dialog for a token budget: "Unlimited" / a few presets / custom,
 * validated against [TokenBudgetLimits.valid]. The custom field only enables
 * "Save" once it parses and passes validation; presets save immediately.
 * [current] being null is always the "Unlimited" state.
 *
 * [saveError], when non-null, is shown below the form.
 */
@Composable
fun TokenBudgetDialog(
    title: String,
    description: String,
    current: Long?,
    custom: String,
    onCustom: (String) -> Unit,
    onPick: (Long?) -> Unit,
    onDismiss: () -> Unit,
    saveError: String? = null,
) {
    // This is null both when the text is not a whole Long (empty, "1.5", or too large for Long)
    // and when it parses but fails validation, so this one value gates Save.
    val customValue = custom.toLongOrNull()?.takeIf(TokenBudgetLimits::valid)
    // Empty text is not flagged, so a blank field shows no error while Save stays disabled.
    val customInvalid = custom.isNotEmpty() && customValue == null
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(title) },
        content = {
            Column {
                Text(description, modifier = Modifier.padding(bottom = 8.dp))
                RadioRow(stringResource(R.string.settings_token_budget_unlimited), current == null, { onPick(null) }, first = true)
                // A preset row is selected only when current equals it exactly, so a custom
                // current value leaves every preset row unselected.
                TokenBudgetLimits.PRESETS.forEach { budget ->
                    RadioRow(tokenBudgetNumber(budget), current == budget, { onPick(budget) })
                }
                OutlinedTextField(
                    value = custom,
                    onValueChange = onCustom,
                    label = { Text(stringResource(R.string.settings_token_budget_custom)) },
                    isError = customInvalid,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                if (customInvalid) {
                    Text(
                        stringResource(
                            R.string.settings_token_budget_invalid,
                            tokenBudgetNumber(10_000L),
                            tokenBudgetNumber(100_000_000L),
                        ),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // This is checked independently of customInvalid, so the range hint and the save
                // error can both show at once.
                if (saveError != null) {
                    Text(
                        text = saveError,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MikaTheme.colors.bad,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { customValue?.let(onPick) },
                enabled = customValue != null,
            ) { Text(stringResource(R.string.common_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}
