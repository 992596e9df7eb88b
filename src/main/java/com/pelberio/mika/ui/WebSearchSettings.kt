/*
 * Shows an editable web search setup dialog: a switch, a provider picker, the provider's endpoint
 * and key fields, and Save and Cancel buttons. The edits are held in remembered state, and a
 * WebSearchConfig is rebuilt from that state on every recomposition. Its problem value decides
 * which field shows an error and whether Save may go ahead. Errors appear once the user has edited
 * the faulty field, picked a provider, or pressed Save. A failed Save also moves focus to the
 * field at fault.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.search.WebSearchProvider
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.settings.WebSearchEntry
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Web search setup: on/off, which provider, its endpoint if it needs one, and its API key.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WebSearchDialog(
    initial: WebSearchConfig,
    onDismiss: () -> Unit,
    onSave: (WebSearchConfig) -> Unit,
) {
    // Inside remember, initial is read only on the first composition, so later changes to initial
    // do not reset edits already made in the dialog.
    var enabled by remember { mutableStateOf(initial.enabled) }
    var provider by remember { mutableStateOf(initial.provider) }
    // Edits go into a copy of every provider's entry. Switching providers and back keeps what was
    // typed, and the saved config carries the edits for all providers, not just the selected one.
    val entries = remember { mutableStateMapOf<WebSearchProvider, WebSearchEntry>().apply { putAll(initial.entries) } }
    // A provider with no stored entry gets a blank WebSearchEntry. The first keystroke in one of
    // its fields puts that entry into the map.
    val entry = entries[provider] ?: WebSearchEntry()
    // Built once per recomposition so the error state below can't get out of step with what
    // onSave would actually persist.
    val config = WebSearchConfig(enabled = enabled, provider = provider, entries = entries.toMap())
    // The confirm handler treats a null problem as savable; any other value blocks onSave.
    val problem = config.problem

    // "Save" on a misconfigured search marks it as tried and moves focus to the wrong field.
    // A field also shows its error as soon as the user has edited it.
    var tried by remember { mutableStateOf(false) }
    // Keyed by the provider and problem together, so editing one provider's key does not reveal
    // the key error of another provider.
    val touched = remember { mutableStateMapOf<Pair<WebSearchProvider, WebSearchProvider.Problem>, Boolean>() }
    // Only the single current problem can show, so at most one field is marked as an error at a
    // time.
    fun shows(which: WebSearchProvider.Problem) =
        problem == which && (tried || touched[provider to which] == true)

    // One requester per field.
    val endpointFocus = remember { FocusRequester() }
    val keyFocus = remember { FocusRequester() }
    // Opens the key page link from the button below.
    val uri = LocalUriHandler.current

    MikaDialog(onDismiss, title = {
        Text(stringResource(R.string.web_search_title))
    }, content = {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.web_search_enabled), modifier = Modifier.weight(1f))
                MikaSwitch(checked = enabled, onCheckedChange = { enabled = it }, modifier = Modifier.testTag("web-search-enabled"))
            }

            GroupLabel(stringResource(R.string.web_search_provider), Modifier.padding(top = 4.dp))
            // Wraps instead of widening the dialog.
            FlowRow(
                modifier = Modifier.fillMaxWidth().testTag("web-search-provider"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Picking a provider also sets tried, so any problem with the new provider appears
                // at once, without waiting for an edit.
                WebSearchProviderChoices(provider) { tried = true; provider = it }
            }
            Text(
                text = WebSearchCopy.note(provider),
                modifier = Modifier.padding(top = 8.dp).testTag("web-search-note"),
                color = MikaTheme.colors.ink3, style = MikaType.hint,
            )

            // The endpoint field and its focus requester exist only for providers that need an
            // endpoint.
            if (provider.needsEndpoint) {
                val error = shows(WebSearchProvider.Problem.Endpoint)
                // Each edit replaces the whole entry with a copy, which causes a recomposition and
                // rebuilds config and problem.
                OutlinedTextField(entry.endpoint, onValueChange = {
                    entries[provider] = entry.copy(endpoint = it)
                    touched[provider to WebSearchProvider.Problem.Endpoint] = true
                },
                    label = { Text(stringResource(R.string.web_search_endpoint)) },
                    placeholder = { Text(stringResource(R.string.web_search_endpoint_hint)) },
                    supportingText = if (error) { { WebSearchEndpointError(provider) } } else null,
                    isError = error,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).focusRequester(endpointFocus).testTag("web-search-endpoint"),
                )
            }
            if (provider.takesKey) {
                val error = shows(WebSearchProvider.Problem.Key)
                // The key is masked while typed, and each edit marks the key problem as touched
                // for this provider.
                OutlinedTextField(entry.apiKey, onValueChange = {
                    entries[provider] = entry.copy(apiKey = it)
                    touched[provider to WebSearchProvider.Problem.Key] = true
                },
                    label = { WebSearchKeyLabel(provider) },
                    supportingText = if (error) { { WebSearchKeyError(provider) } } else null,
                    isError = error,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).focusRequester(keyFocus).testTag("web-search-key"),
                )
                // When keyPage gives no page for the provider, no link button is shown.
                WebSearchCopy.keyPage(provider)?.let { page ->
                    TextButton({ runCatching { uri.openUri(page) } }, Modifier.testTag("web-search-get-key")) {
                        Text(stringResource(R.string.web_search_get_key), style = MikaType.label, color = accentColor())
                    }
                }
            }

            Text(
                text = stringResource(R.string.web_search_privacy),
                modifier = Modifier.padding(top = 8.dp).testTag("web-search-privacy"),
                color = MikaTheme.colors.ink3, style = MikaType.hint,
            )
        }
    }, confirmButton = {
        TextButton({
            if (problem == null) onSave(config) else {
                tried = true
                // Move focus to the field that is wrong.
                val target = if (problem == WebSearchProvider.Problem.Key) keyFocus else endpointFocus
                // runCatching covers a requester whose field is not composed for the current
                // provider, since requesting focus on it would throw.
                runCatching { target.requestFocus() }
            }
        }, Modifier.testTag("web-search-save")) { Text(stringResource(R.string.save)) }
    }, dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } })
}
