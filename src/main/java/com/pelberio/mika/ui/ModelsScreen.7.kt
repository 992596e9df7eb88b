/*
 * Shows every model a provider lists on one screen, with a filter, and opens a sheet to assign the
 * chosen model a role. The provider's listing state drives both the refresh button and a status
 * note. A case-insensitive substring filter over the sorted options decides which rows appear.
 * Each row's shape depends on its position, so the visible rows form one rounded card. Tapping use
 * stores the model in local state, which keeps the sheet open until it is dismissed, and role and
 * vision choices go to the provider actions with the model's id.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.MIcon
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaRadius
import com.pelberio.mika.ui.theme.MikaTheme

// ── All models ────────────────────────────────────────────────────────────────

/**
 * Every model the provider lists, filterable by id.
 */
@Composable
fun AllModelsContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    // The filter text uses rememberSaveable, so it survives recreation, but the selected model
    // uses plain remember, so an open sheet is lost on recreation.
    var filterValue by rememberSaveable { mutableStateOf("") }
    var usingValue by remember { mutableStateOf<ModelOption?>(null) }

    val state = ui.listing[p.id]
    val all = ui.sortedOptions(p)
    // Trimming makes a filter of only spaces count as empty, so every model shows. For example, "
    // gpt " matches any id containing "gpt" in any case.
    val q = filterValue.trim()
    val shown = all.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }

    PageBackground {
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                // Keeps the filter field above the keyboard.
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            // Refresh is disabled while the listing is Running, so this button cannot start
            // another listing until the current one ends.
            TopBar(
                title = ModelsCopy.allModelsTitle(ModelsCopy.providerName(p)),
                leadingIcon = MikaIcons.back,
                onLeading = onBack,
                leadingContentDescription = stringResource(R.string.back),
                actions = {
                    IconButton(
                        onClick = { actions.listModels(p) },
                        enabled = state != ListState.Running,
                        modifier = Modifier.testTag("models-refresh"),
                    ) { MIcon(MikaIcons.refresh, stringResource(R.string.refresh)) }
                },
            )

            Box(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp)) {
                SearchField(
                    value = filterValue,
                    onValueChange = { filterValue = it },
                    hint = ModelsCopy.FILTER_HINT,
                    modifier = Modifier.testTag("all-models-filter"),
                )
            }

            // Any other state, including null when this provider has not been listed yet, shows no
            // status note.
            when (state) {
                ListState.Running -> FooterNote(ModelsCopy.LISTING)
                is ListState.Failed -> FooterNote(ModelSetupCopy.failed(state.message), color = colors.bad)
                else -> Unit
            }

            androidx.compose.foundation.lazy.LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Rows are keyed by id so each row keeps its identity when the filter changes, and
                // ids must be unique because Compose rejects duplicate keys. The shape uses the
                // filtered count, so the last visible row still closes the card, and every row
                // after the first is seamed.
                itemsIndexed(shown, key = { _, m -> m.id }) { i, m ->
                    ModelOptionRow(
                        shape = rowShape(i, shown.size),
                        seamed = i > 0,
                        model = m,
                        colors = colors,
                        ui = ui,
                        p = p,
                        onUse = { usingValue = m },
                    )
                }
                item {
                    when {
                        // The no-match note appears only when the filter hides every model. A
                        // provider with no models at all gets the general note instead.
                        shown.isEmpty() && all.isNotEmpty() -> FooterNote(ModelsCopy.FILTER_NO_MATCH)
                        else -> FooterNote(ModelsCopy.ALL_MODELS_NOTE)
                    }
                }
            }
        }
    }

    usingValue?.let { m ->
        val id = m.id
        // The callbacks are remembered per actions and model, so they stay the same object across
        // recompositions while one model is selected. Dismissing clears the selection, which
        // removes the sheet.
        UseAsSheet(
            ui = ui,
            p = p,
            model = id,
            onUse = remember(actions, m) { { role: ModelRole -> actions.use(role, m.id) } },
            onVision = remember(actions, m) { { v: Boolean -> actions.setVision(m.id, v) } },
            onDismiss = remember { { usingValue = null } },
        )
    }
}

/**
 * Rounds only the outer corners of a run of [n] rows, so they read as one card.
 */
private fun rowShape(
    i: Int,
    n: Int,
): RoundedCornerShape {
    // For n = 3, row 0 gets the top corners, row 2 gets the bottom corners and row 1 gets none. A
    // single row (n = 1) gets all four.
    val r = MikaRadius.card
    return RoundedCornerShape(
        topStart = if (i == 0) r else 0.dp,
        topEnd = if (i == 0) r else 0.dp,
        bottomStart = if (i == n - 1) r else 0.dp,
        bottomEnd = if (i == n - 1) r else 0.dp,
    )
}
