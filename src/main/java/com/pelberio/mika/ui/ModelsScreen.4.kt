/*
 * Builds the Compose screen for choosing which model serves one role. fixedChoices supplies the
 * role's non-model choices, and RolePickerContent shows them first, then one labelled card per
 * activated provider filtered by a saved search text. Each card is followed by at most one status
 * note. Model lists, listing and manual-pick states come from ModelSetupUi, and every user action
 * goes to RolePickerActions.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The fixed, non-model choices offered on a role's picker screen: Main picks only from the models
 * below; Vision can follow Main or be turned off; Light can follow Main.
 */
fun fixedChoices(role: ModelRole): List<RoleChoice> = when (role) {
    ModelRole.Main -> emptyList()
    ModelRole.Vision -> listOf(RoleChoice.SameAsMain, RoleChoice.Off)
    ModelRole.Light -> listOf(RoleChoice.SameAsMain)
}

/**
 * The detail screen for one role: picks which activated provider and model serves it. Groups the
 * model list by the providers the user already activated. Vision and Light also carry the
 * off-model choices.
 */
@Composable
fun RolePickerContent(
    ui: ModelSetupUi,
    role: ModelRole,
    actions: RolePickerActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    // The search text survives configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    // Options are gathered before any filtering, so total counts them all; for example, providers
    // with 5 and 4 options give 9, which is enough to show the search field.
    val groups = ui.providers.map { it to ui.options(it) }
    val total = groups.sumOf { it.second.size }
    // Trimming lets a query of only spaces match everything; matching is a case-insensitive
    // substring test on the option id.
    val q = filter.trim()
    Page(ModelsCopy.roleName(role), onBack) {
        Text(
            ModelsCopy.roleHint(role),
            Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = c.ink2, fontSize = 14.5.sp, lineHeight = 22.sp,
        )
        // Fixed choices come first.
        val fixed = fixedChoices(role)
        if (fixed.isNotEmpty()) {
            GroupCard { rolePickerFixedChoices(fixed, ui, role, actions) }
        }
        // The filter is offered only once the lists grow long.
        if (total > 8) {
            GroupLabel(ModelsCopy.PICK_FROM, Modifier.padding(top = 8.dp))
            Box(Modifier.padding(bottom = 4.dp)) {
                SearchField(
                    filter, { filter = it },
                    ModelsCopy.FILTER_HINT, Modifier.testTag("model-filter"),
                )
            }
        }
        var anyShown = false
        for ((p, options) in groups) {
            val shown = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }
            // A provider whose model list came back empty.
            val noList = p.models?.isEmpty() == true
            // With a query, a provider with no matching ids is hidden entirely, label and note
            // included; without one, even a provider with no options keeps its card.
            if (q.isNotEmpty() && shown.isEmpty()) continue
            anyShown = true
            val state = ui.listing[p.id]
            GroupLabel(ModelsCopy.providerName(p))
            GroupCard {
                rolePickerProviderOptions(shown, p, ui, actions, role)
            }
            val manualState = ui.manualPick[p.id]
            // Only the first true case prints, so a failed manual pick outranks a running one,
            // which outranks the listing's own progress or failure. The overflow count appears
            // only when nothing is pending or failed; for example, 95 shown options give a note
            // about 15 more.
            when {
                manualState is ListState.Failed -> FooterNote(manualState.message, Modifier.testTag("manual-model-failed"), c.bad)
                // For a provider whose list came back empty, a running manual pick falls through
                // to the listing-state notes.
                !noList && manualState == ListState.Running -> FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("pick-probe-running"))
                // While the list loads, say so.
                state == ListState.Running -> FooterNote(ModelsCopy.LISTING)
                state is ListState.Failed -> FooterNote(ModelSetupCopy.failed(state.message), tone = c.bad)
                // Only part of a long list is shown, so say how many more there are.
                shown.size > 80 -> FooterNote(ModelsCopy.more(shown.size - 80))
            }
        }
        // Because anyShown is set for every provider when there is no query, this note can only
        // appear when a query hid every provider.
        if (q.isNotEmpty() && !anyShown) {
            FooterNote(ModelsCopy.NO_MATCH)
        }
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.ROLE_EMPTY)
        GroupCard(Modifier.padding(top = 8.dp)) {
            rolePickerFooter(c, actions)
        }
        FooterNote(ModelsCopy.PICKER_NOTE)
    }
}
