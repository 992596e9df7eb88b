/*
 * The small pieces of the web search dialog: the provider chips, the key field's label and the
 * error lines under the key and endpoint fields, and the accent colour of the key page link.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.core.search.WebSearchProvider
import com.pelberio.mika.ui.theme.MikaTheme

/** One chip per provider; tapping the selected one does nothing. */
@Composable
internal fun WebSearchProviderChoices(selected: WebSearchProvider, onPick: (WebSearchProvider) -> Unit) {
    WebSearchProvider.entries.forEach { p ->
        FilterChip(
            selected = p == selected,
            onClick = { if (p != selected) onPick(p) },
            label = { Text(WebSearchCopy.name(p)) },
            modifier = Modifier.testTag("web-search-provider-${p.name}"),
        )
    }
}

@Composable
internal fun WebSearchKeyLabel(provider: WebSearchProvider) {
    Text(WebSearchCopy.keyLabel(provider))
}

@Composable
internal fun WebSearchKeyError(provider: WebSearchProvider) {
    Text(WebSearchCopy.problem(provider, WebSearchProvider.Problem.Key))
}

@Composable
internal fun WebSearchEndpointError(provider: WebSearchProvider) {
    Text(WebSearchCopy.problem(provider, WebSearchProvider.Problem.Endpoint))
}

@Composable
internal fun accentColor(): Color = MikaTheme.colors.accent
