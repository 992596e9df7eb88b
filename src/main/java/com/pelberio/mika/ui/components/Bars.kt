/*
 * Holds the page frame: PageBackground (the page colour, with an optional cover image), TopBar
 * (leading icon button, title with an optional subtitle, trailing actions) and SubPage, a page
 * with a back bar and a scrolling column for its content.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Fills the page with the background colour, under [cover] when one is given. */
@Composable
fun PageBackground(
    modifier: Modifier = Modifier,
    cover: Painter? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxSize().background(MikaTheme.colors.bg)) {
        if (cover != null) {
            Image(cover, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        content()
    }
}

/**
 * The bar at the top of a page, below the status bar. The leading button shows only when both an
 * icon and a click are given. Several parameters have a second name ([leadingIcon], [onLeading],
 * [leadingContentDescription], [backDesc]); whichever the caller passes is used.
 */
@Composable
fun TopBar(
    title: String,
    icon: ImageVector? = null,
    onBack: (() -> Unit)? = null,
    backDescription: String? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = icon,
    onLeading: (() -> Unit)? = onBack,
    leadingContentDescription: String? = backDescription,
    backDesc: String? = leadingContentDescription,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .heightIn(min = 52.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null && onLeading != null) {
            IconButton(onLeading, Modifier.size(MikaSize.iconButton)) {
                DirectionalIcon(leadingIcon, backDesc, Modifier.size(MikaSize.icon), c.ink)
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(title, color = c.ink, style = MikaType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = c.ink3, style = MikaType.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        actions()
    }
}

/**
 * A settings-style sub page: background, a bar with a back button and [actions] (or [right]), and
 * a scrolling column for [content].
 */
@Composable
fun SubPage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
    right: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageBackground(modifier) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back), actions = actions ?: right ?: {})
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = MikaSpace.page),
            ) {
                Spacer(Modifier.height(MikaSpace.s4))
                content()
                Spacer(Modifier.height(MikaSpace.s24))
            }
        }
    }
}
