/*
 * Provides the full model setup entry point and a shared scaffold for its subpages. ModelsScreen
 * forwards to ModelSetupScreen with pickOnly false and passes onBack in both callback slots, so
 * leaving and finishing take the same path. Page puts a top bar above a scrolling body inside the
 * page background, and callers supply only the title, back action and content.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons

private const val FILTER_FROM = 8

const val MODEL_PREVIEW = 3

private const val PICK_AT_MOST = 80

private val RoleTileShape = RoundedCornerShape(12.dp)

/**
 * The combined model setup page: the model setup screen in its full (not pick-only) form, with
 * back doubling as the done action.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore,
    onBack: () -> Unit,
    onOpenSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
) = ModelSetupScreen(store, pickOnly = false, onBack, onBack, onOpenSpeech, onOpenUsage)

/** Scaffold for the model subpages: full-size background, top bar, padded scrolling column. */
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) =
    PageBackground(cover = null) {
        // The chained inset paddings keep the top bar and body clear of the navigation bar and the
        // keyboard. The second padding adds only the part the keyboard covers beyond the first.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            TopBar(title, MikaIcons.back, onBack, backDesc = stringResource(R.string.back))
            // weight(1f) limits the scrolling area to the height left below the top bar, so only
            // the body scrolls while the top bar stays in place.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            ) { content() }
        }
    }
