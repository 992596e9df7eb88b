/*
 * Draws the group row of the about screen; tapping it writes AboutSheet.Group into the shared
 * sheetState for the caller to show.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.AboutScreenLinksGroup(
    sheetState: MutableState<AboutSheet>,
    onOpenUrl: (String) -> Unit,
) {
    val onGroupClick: () -> Unit = remember(sheetState) {
        { sheetState.value = AboutSheet.Group }
    }
    ListRow(MikaIcons.chats, AboutCopy.GROUP, AboutCopy.GROUP_SUB, true, onClick = onGroupClick) {
        RowChevron()
    }
}

/**
 * Hands a fixed profile address to the caller's URL opener instead of opening it here.
 */
private fun openProfileLink(onOpenUrl: (String) -> Unit) {
    onOpenUrl("https://x.com/example_user")
}

/**
 * Selects the feedback sheet through the same shared state the rows write to.
 */
private fun openFeedbackSheet(sheetState: MutableState<AboutSheet>) {
    sheetState.value = AboutSheet.Feedback
}
