/*
 * The page behind an answer's source line: the place Mika read and how many screenshots back the
 * answer, each source the model named (step, place, title), and the evidence text kept with older
 * answers. An answer with none of these says so.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaCard
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The page shows a loading note until the view model emits a source; after that it shows up to
 * three groups, each only when it has content.
 */
@Composable
fun SourceScreen(viewModel: SourceViewModel, back: () -> Unit) {
    val source by viewModel.source.collectAsState()
    // Keyed on the view model, load runs once for it and is not repeated on recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    PageScaffold(title = stringResource(R.string.source_label), onBack = back) {
        // Copying the delegated state into a local lets the checks below smart-cast it to
        // non-null.
        val loaded = source
        // Blank legacy text counts as none, so whitespace alone never produces an evidence card.
        val legacy = viewModel.legacyText?.takeIf { it.isNotBlank() }
        when {
            loaded == null -> EmptyNote(stringResource(R.string.loading))
            // The note appears only when the place, the screenshots, the named sources and the
            // legacy text are all absent.
            loaded.place == null && loaded.screenshots.isEmpty() && loaded.sources.isEmpty() && legacy == null ->
                EmptyNote(NO_SOURCE)
            else -> {
                // The place and the screenshot count share one row; with no place the title falls
                // back to the source label, and with no screenshots the subtitle is null.
                if (loaded.place != null || loaded.screenshots.isNotEmpty()) {
                    GroupCard {
                        // With 3 screenshots, trPlural picks the form for 3 and also passes 3 as
                        // the format argument.
                        ListRow(
                            MikaIcons.screens,
                            loaded.place ?: stringResource(R.string.source_label),
                            loaded.screenshots.size.takeIf { it > 0 }?.let { trPlural(R.plurals.screenshots, it, it) },
                            first = true,
                        )
                    }
                }
                if (loaded.sources.isNotEmpty()) {
                    GroupLabel(NAMED_SOURCES, Modifier.padding(top = 12.dp))
                    GroupCard {
                        // Only index 0 is marked first, so the group draws as one card of rows.
                        loaded.sources.forEachIndexed { i, line -> ListRow(MikaIcons.doc, line, first = i == 0) }
                    }
                }
                if (legacy != null) {
                    // Legacy evidence is one free text, so it goes into a single card rather than
                    // rows.
                    GroupLabel(EVIDENCE, Modifier.padding(top = 12.dp))
                    MikaCard {
                        Text(legacy, color = MikaTheme.colors.ink, style = MikaType.body)
                    }
                }
            }
        }
    }
}

/**
 * These are getters, so tr runs on each read instead of once.
 */
private val NO_SOURCE: String get() = tr(R.string.source_none)
private val NAMED_SOURCES: String get() = tr(R.string.source_named)
private val EVIDENCE: String get() = tr(R.string.source_evidence)
