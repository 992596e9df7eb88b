/*
 * Renders a provider's summary rows in a column: listing status, kind, shortened base URL and key
 * state. The key row checks whether the provider id is in the keyed set of the UI, and tapping it
 * only sets the shared changingKey flag, so the caller must watch that flag to open the key
 * editor.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

@Composable
private fun ColumnScope.ProviderDetailGroupCard(
    state: ListState,
    provider: Provider,
    changingKey: MutableState<Boolean>,
    ui: ModelSetupUi,
) {
    ListRow(icon = null, label = ModelsCopy.STATUS, enabled = true) {
        // Running is checked first, then Failed, so every other state, including idle ones, shows
        // as connected.
        if (state == ListState.Running) {
            RowValue(ModelsCopy.LISTING)
        } else if (state is ListState.Failed) {
            RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
        } else {
            RowValue(ModelsCopy.CONNECTED, ValueTone.Ok)
        }
    }
    ListRow(icon = null, label = ModelsCopy.KIND) {
        RowValue(ModelsCopy.kindLabel(provider.kind))
    }
    ListRow(icon = null, label = ModelsCopy.BASE_URL) {
        RowValue(ModelsCopy.shortUrl(provider.baseUrl))
    }
    ListRow(icon = null, label = "API Key", onClick = { changingKey.value = true }) {
        RowValue(
            if (provider.id in ui.keyed) ModelsCopy.KEY_SAVED else ModelsCopy.KEY_NONE,
        )
        RowValue(ModelsCopy.CHANGE, ValueTone.Link)
    }
}
