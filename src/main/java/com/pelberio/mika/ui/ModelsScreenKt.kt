/*
 * Renders the detail page for one configured model provider and wires its controls to the
 * callbacks in ProviderDetailActions. The connection section, the model list and the warning notes
 * are all derived from ModelSetupUi: the provider's entries in its listing and retest maps, plus
 * its sorted, untested and unverified helpers. Local remembered flags decide which overlay is
 * composed after the page: the budget dialog, the model sheet, the key dialog or the delete
 * confirmation. Each overlay clears its own flag on dismiss, so closing one simply returns to the
 * page.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
fun ProviderDetailContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    // Theme colours: bad marks failures and the delete action, warn marks test notes.
    val c = MikaTheme.colors
    // Each flag opens one overlay below, and a true value keeps it composed. They are remembered
    // per composition, so they reset when this page leaves the screen.
    val changingKey = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val editingBudget = remember { mutableStateOf(false) }
    val customBudget = remember { mutableStateOf("") }
    val budgetSaveFailed = remember { mutableStateOf(false) }
    // Which model is being routed. Null = the sheet is closed.
    val using = remember { mutableStateOf<com.pelberio.mika.settings.ModelOption?>(null) }
    // May be null when this provider has no listing entry. The checks against Running then treat
    // it as idle, which leaves the refresh and change-key buttons enabled.
    val state = ui.listing[p.id]
    val list = ui.sortedOptions(p)
    Page(title = ModelsCopy.providerName(p), onBack = onBack) {
        GroupLabel(ModelsCopy.CONNECTION)
        // The connection row is chosen in order: ChatGpt kind, then Xai or an openrouter sign-in,
        // and otherwise a masked key with a change button.
        if (p.kind == ProviderConfig.Kind.ChatGpt) {
            ChatGptConnection(ui, state, actions)
        } else if (p.kind == ProviderConfig.Kind.Xai || p.signIn == "openrouter") {
            AccountConnection(ui, p, state, actions)
        } else {
            GroupCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(ui.secretMask(p), modifier = Modifier.weight(1f))
                    // Disabled while a model listing runs, so the key cannot be replaced
                    // mid-request.
                    TextButton(
                        onClick = { changingKey.value = true },
                        enabled = state != ListState.Running,
                    ) {
                        Text(ModelsCopy.CHANGE_KEY)
                    }
                }
            }
        }
        (state as? ListState.Failed)?.let {
            // Shows the listing error text from the Failed state under the connection card.
            com.pelberio.mika.ui.components.FooterNote(
                ModelSetupCopy.failed(it.message),
                color = c.bad,
            )
        }
        GroupCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.models_daily_token_budget), modifier = Modifier.weight(1f))
                // The edit box is pre-filled with the current budget, or left empty when none is
                // set, and any earlier save error is cleared.
                TextButton(onClick = {
                    customBudget.value = p.dailyTokenBudget?.toString().orEmpty()
                    budgetSaveFailed.value = false
                    editingBudget.value = true
                }) {
                    Text(p.dailyTokenBudget?.toString() ?: ModelSetupCopy.ADD)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GroupLabel(ModelsCopy.MODELS, Modifier.weight(1f))
            BarIconButton(MikaIcons.refresh, ModelsCopy.REFRESH, actions.refresh, enabled = state != ListState.Running)
        }
        // With no options the card and its note are skipped entirely, and the empty case falls to
        // the notes further down.
        if (list.isNotEmpty()) {
            GroupCard {
                // Tapping a row stores that option in using, which opens the model sheet below.
                list.forEach { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { using.value = m },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(m.id, modifier = Modifier.weight(1f))
                    }
                }
            }
            com.pelberio.mika.ui.components.FooterNote(ModelsCopy.MODELS_NOTE)
        }
        val untested = ui.untested(p)
        val unverified = ui.unverified(p)
        // The first matching branch wins, so an untested provider shows only UNTESTED_NOTE even
        // when unverified models exist.
        when {
            untested -> FooterNote(
                ModelsCopy.UNTESTED_NOTE,
                modifier = Modifier.testTag("provider-untested"),
                color = c.warn,
            )
            unverified.isNotEmpty() -> FooterNote(
                ModelsCopy.unverifiedNote(unverified),
                modifier = Modifier.testTag("provider-unverified"),
                color = c.warn,
            )
        }
        // The retest button depends only on unverified models, so it can appear alongside the
        // untested note. While its retest entry is Running the button is disabled and reads
        // TESTING.
        if (unverified.isNotEmpty()) {
            val retest = ui.retest[p.id]
            MikaButton(
                if (retest == ListState.Running) ModelSetupCopy.TESTING else ModelsCopy.RETEST,
                actions.retest,
                Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("provider-retest"),
                ButtonKind.Secondary,
                ButtonSize.Medium,
                enabled = retest != ListState.Running,
            )
            (retest as? ListState.Failed)?.let {
                FooterNote(it.message, modifier = Modifier.testTag("provider-retest-failed"), color = c.bad)
            }
        }
        when {
            // Both branches are exclusive by p.models. A non-null empty list on a tested provider
            // gives NO_LIST_NOTE. A null list with no options and no listing in progress gives
            // NOT_LISTED.
            p.models?.isEmpty() == true && !untested -> FooterNote(ModelsCopy.NO_LIST_NOTE)
            p.models == null && list.isEmpty() && state != ListState.Running -> FooterNote(ModelsCopy.NOT_LISTED)
        }
        GroupCard(Modifier.padding(top = 8.dp)) {
            // This button only opens the confirmation dialog, and removal happens there.
            TextButton(onClick = { confirmDelete.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(ModelsCopy.DELETE_CONFIRM, color = c.bad)
            }
        }
    }
    // The overlays are composed after the page, each gated by its own flag.
    if (editingBudget.value) {
        TokenBudgetDialog(
            title = stringResource(R.string.models_daily_token_budget),
            description = stringResource(R.string.models_daily_token_budget_sub),
            current = p.dailyTokenBudget,
            custom = customBudget.value,
            onCustom = {
                customBudget.value = it.filter(Char::isDigit).take(9)
                budgetSaveFailed.value = false
            },
            onPick = { tokens ->
                if (actions.setDailyBudget(tokens)) {
                    // The dialog closes only when setDailyBudget reports success.
                    editingBudget.value = false
                } else {
                    // On failure the dialog stays open with the error text, until the next edit or
                    // a reopen clears it.
                    budgetSaveFailed.value = true
                }
            },
            onDismiss = { editingBudget.value = false },
            saveError = if (budgetSaveFailed.value) {
                stringResource(R.string.models_daily_token_budget_save_failed)
            } else {
                null
            },
        )
    }
    using.value?.let { m ->
        UseAsSheet(
            ui, p, m.id,
            onUse = { role -> actions.use(role, m.id) },
            onVision = { on -> actions.setVision(m.id, on) },
            onDismiss = { using.value = null },
        )
    }
    // The key dialog shows while changingKey is true.
    if (changingKey.value) {
        // Remembered inside the condition, so each opening starts with an empty field and no
        // earlier entry is kept.
        val key = remember { mutableStateOf("") }
        // The entry is masked by PasswordVisualTransformation and is passed to changeKey only when
        // confirmed.
        MikaDialog(
            onDismissRequest = { changingKey.value = false },
            title = { Text(ModelsCopy.CHANGE_KEY) },
            body = {
                KeyboardDismissArea {
                    OutlinedTextField(
                        value = key.value,
                        onValueChange = { key.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
            confirm = {
                TextButton(
                    onClick = {
                        changingKey.value = false
                        // A blank entry closes the dialog and leaves the saved key as it is.
                        if (key.value.isNotBlank()) {
                            // Runs after the flag is cleared, so the dialog closes whether or not
                            // the change takes effect.
                            actions.changeKey(key.value)
                        }
                    },
                ) {
                    Text(ModelsCopy.SAVE_KEY)
                }
            },
            dismiss = {
                TextButton(onClick = { changingKey.value = false }) {
                    Text(ModelSetupCopy.CANCEL)
                }
            },
        )
    }
    // The body lists the roles returned by ui.rolesOf for this provider, so the user sees what the
    // removal affects. Confirming clears the flag first and then calls actions.remove, while
    // dismissing leaves the provider untouched.
    if (confirmDelete.value) {
        MikaDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(ModelsCopy.deleteTitle(ModelsCopy.providerName(p))) },
            body = {
                Text(ModelsCopy.deleteBody(ui.rolesOf(p)))
            },
            confirm = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                        actions.remove()
                    },
                    modifier = Modifier.testTag("confirm-delete"),
                ) {
                    Text(ModelsCopy.DELETE_CONFIRM, color = c.bad)
                }
            },
            dismiss = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(ModelSetupCopy.CANCEL)
                }
            },
        )
    }
}
