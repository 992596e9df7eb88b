/*
 * Lays out a full page: a background, a top bar with a back button, and below it a scrollable
 * column holding the caller's content between a small top gap and a larger bottom gap. The caller
 * can pass its own scroll state to read or drive the scroll position.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSpace

/**
 * 页面骨架：PageBackground + TopBar + 可滚动内容区。
 */
@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    viewportModifier: Modifier = Modifier,
    // Column 接收者 —— 内容用于 weight()/align() 等
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes only on the background, not on the inner columns.
    PageBackground(modifier) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back))
            // weight(1f) gives the scroll area exactly the height left under the top bar, so long
            // content scrolls instead of growing the page. viewportModifier comes before
            // verticalScroll, so it shapes the visible viewport. The navigation-bar inset and
            // horizontal padding come after it, so they scroll with the content.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(viewportModifier)
                    .verticalScroll(scrollState)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = MikaSpace.page),
            ) {
                Spacer(Modifier.height(MikaSpace.s4))
                content()
                // The bottom spacer lets the last item scroll fully clear of the bottom edge.
                Spacer(Modifier.height(MikaSpace.s24))
            }
        }
    }
}
