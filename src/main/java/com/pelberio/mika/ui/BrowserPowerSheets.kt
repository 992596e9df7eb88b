/*
 * Five bottom-of-screen browser controls are built here: a menu sheet, a tab switcher, a history
 * list, a clear-data chooser and a find-in-page bar. None of them reads or changes browser data
 * directly. Each receives plain values (tabs, history items, find state) and reports user intent
 * through callbacks, keeping only transient UI state such as edit mode, a pending confirmation,
 * switch positions or the typed query. The four sheets share one setup: a ModalBottomSheet that
 * opens fully expanded, rounded top corners, navigation-bar padding and a test tag. The find bar
 * waits for typing to pause before passing the query on.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserTab
import com.pelberio.mika.browser.FindState
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.delay

/**
 * In-app browser power UI: the find-in-page bar, the tabs sheet, the history sheet, the browser
 * menu sheet, and the clear-browsing-data sheet.
 */

/** The browser's "more" menu — tabs, history and clear-browsing-data entry points. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserMenuSheet(
    tabsCount: Int,
    onDismiss: () -> Unit,
    onTabs: () -> Unit,
    onHistory: () -> Unit,
    onClearData: () -> Unit,
) {
    // Theme colours are read once per composition and reused for every child below.
    val c = MikaTheme.colors
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no half-open
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe-down, scrim tap and back press all report through onDismiss; the caller decides when
    // to stop composing the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = c.surface,
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar, and the
        // test tag lets UI tests find this sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("browser-menu"),
        ) {
            // The count shows only when positive: 3 tabs gives a trailing "3", while 0 gives null
            // and no badge. Each row calls onDismiss before its own callback, so the menu is asked
            // to close before the caller opens the next sheet.
            ListRow(
                icon = MikaIcons.apps,
                title = tr(R.string.browser_tabs),
                first = true,
                trailing = if (tabsCount > 0) tabsCount.toString() else null,
                onClick = {
                    onDismiss()
                    onTabs()
                },
            )
            // Same pattern as the tabs row: close the menu first, then hand off to the history
            // sheet.
            ListRow(
                icon = MikaIcons.clock,
                title = tr(R.string.browser_history),
                onClick = {
                    onDismiss()
                    onHistory()
                },
            )
            // Same pattern: close the menu first, then open the clear-data flow.
            ListRow(
                icon = MikaIcons.trash,
                title = tr(R.string.browser_clear_data),
                onClick = {
                    onDismiss()
                    onClearData()
                },
            )
        }
    }
}

/** The tab switcher — lists open tabs, lets the user activate/close them or start a new one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabsSheet(
    tabs: List<BrowserTab>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onClose: (String) -> Unit,
    onNew: () -> Unit,
) {
    val c = MikaTheme.colors
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = c.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("browser-tabs"),
        ) {
            // The title takes weight 1f, so it fills the spare width and pushes the "new tab"
            // action to the end of the row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr(R.string.browser_tabs),
                    style = MikaType.title,
                    color = c.ink,
                    modifier = Modifier.weight(1f),
                )
                // clip comes before clickable so the ripple is pill-shaped, and padding comes
                // after it so the padded area is part of the touch target. onNew is called as
                // given; this sheet does not dismiss itself here.
                Text(
                    tr(R.string.browser_new_tab),
                    style = MikaType.bodyStrong,
                    color = c.accent,
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(role = Role.Button, onClick = onNew)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
            // With no tabs, only this message is shown; the list column below still composes but
            // is empty.
            if (tabs.isEmpty()) {
                Text(
                    tr(R.string.browser_no_tabs),
                    style = MikaType.body,
                    color = c.ink3,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                )
            }
            // The list is capped at 480dp tall and scrolls past that. verticalScroll is not lazy,
            // so every tab row is composed at once.
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A divider goes only between rows (i > 0), never above the first, indented 56dp
                // from the start.
                tabs.forEachIndexed { i, tab ->
                    if (i > 0) Hairline(inset = 56.dp)
                    // A blank title falls back to the "new tab" label, and the subtitle uses the
                    // URL when host is null. The active tab is marked only by an accent icon tint;
                    // Color.Unspecified leaves ListRow's default tint. Selecting and closing pass
                    // tab.id, not the tab object.
                    ListRow(
                        icon = MikaIcons.globe,
                        title = tab.title.ifBlank { tr(R.string.browser_new_tab) },
                        subtitle = tab.host ?: tab.url,
                        first = true,
                        iconTint = if (tab.active) c.accent else Color.Unspecified,
                        onClick = { onSelect(tab.id) },
                        action = {
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .clickable(
                                        role = Role.Button,
                                        onClickLabel = tr(R.string.browser_close_tab),
                                    ) { onClose(tab.id) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon has no description because the surrounding clickable
                                // Box already carries the close-tab click label for accessibility.
                                Icon(
                                    MikaIcons.close,
                                    contentDescription = null,
                                    tint = c.ink3,
                                    modifier = Modifier.size(16.dp),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/** Browsing history. Tap a row to reopen it; in edit mode rows can be removed instead. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistorySheet(
    pages: List<RecentItem>,
    now: Long,
    onDismiss: () -> Unit,
    onOpen: (RecentItem) -> Unit,
    onRemove: (RecentItem) -> Unit,
    onClear: () -> Unit,
) {
    val c = MikaTheme.colors
    // editing uses rememberSaveable, so it survives configuration changes. confirmClear uses plain
    // remember, so a pending confirmation is dropped if the activity is recreated.
    var editing by rememberSaveable { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = c.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("browser-history"),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr(R.string.browser_history),
                    style = MikaType.title,
                    color = c.ink,
                    modifier = Modifier.weight(1f),
                )
                // The Edit/Done toggle appears only when there is history; tapping it flips
                // editing between the two labels.
                if (pages.isNotEmpty()) {
                    Text(
                        if (editing) tr(R.string.done) else tr(R.string.browser_edit),
                        style = MikaType.bodyStrong,
                        color = c.accent,
                        modifier = Modifier
                            .clip(MikaShapes.pill)
                            .clickable(role = Role.Button) { editing = !editing }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
            // Empty state for history; the list, its dividers and the clear button below all
            // render nothing in this case.
            if (pages.isEmpty()) {
                Text(
                    tr(R.string.browser_no_recent),
                    style = MikaType.body,
                    color = c.ink3,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                )
            }
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Rows follow the order of pages exactly as given; no sorting happens here.
                pages.forEachIndexed { i, entry ->
                    if (i > 0) Hairline(inset = 56.dp)
                    // Search entries get a search icon, and other entries get a globe. The
                    // trailing age comes from openedAtMs compared with the caller-supplied now, so
                    // it refreshes only when the caller passes a new now. Taps are ignored while
                    // editing, so removing items cannot accidentally open a page.
                    ListRow(
                        icon = if (entry.search) MikaIcons.search else MikaIcons.globe,
                        title = entry.title,
                        subtitle = entry.subtitle,
                        first = true,
                        trailing = StartPageModel.relativeTime(entry.openedAtMs, now),
                        onClick = { if (!editing) onOpen(entry) },
                        action = {
                            if (editing) {
                                // The trash button exists only in edit mode. Removal goes straight
                                // to onRemove with no confirmation, unlike clearing everything.
                                Box(
                                    Modifier
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .clickable(
                                            role = Role.Button,
                                            onClickLabel = tr(R.string.browser_remove),
                                        ) { onRemove(entry) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        MikaIcons.trash,
                                        contentDescription = null,
                                        tint = c.ink3,
                                        modifier = Modifier.size(15.dp),
                                    )
                                }
                            }
                        },
                    )
                }
            }
            // Clear history does not clear at once; it only raises the confirmation dialog below.
            if (pages.isNotEmpty()) {
                TextButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                ) {
                    Text(
                        tr(R.string.browser_clear_history),
                        style = MikaType.bodyStrong,
                        color = c.error,
                    )
                }
            }
        }
    }
    // The dialog sits outside the sheet's content lambda, so it is composed alongside the sheet
    // and shown on top of it. Confirming resets both flags before calling onClear, which closes
    // the dialog and leaves edit mode in one step.
    if (confirmClear) {
        MikaDialog(
            onDismiss = { confirmClear = false },
            title = { Text(tr(R.string.browser_clear_history)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        editing = false
                        onClear()
                    },
                ) { Text(tr(R.string.browser_clear), color = MikaTheme.colors.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(tr(R.string.cancel)) }
            },
        )
    }
}

/** Clear-browsing-data sheet — the user picks which categories to wipe. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClearDataSheet(
    onDismiss: () -> Unit,
    onClear: (Boolean, Boolean, Boolean) -> Unit,
) {
    val c = MikaTheme.colors
    // All three categories start switched on. rememberSaveable keeps the user's choices across
    // configuration changes while the sheet is open.
    var clearHistory by rememberSaveable { mutableStateOf(true) }
    var clearSiteData by rememberSaveable { mutableStateOf(true) }
    var clearCache by rememberSaveable { mutableStateOf(true) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = c.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("browser-clear-data"),
        ) {
            Text(
                tr(R.string.browser_clear_data),
                style = MikaType.title,
                color = c.ink,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 8.dp),
            )
            // Each category row has no onClick of its own; only its Switch toggles the matching
            // flag.
            ListRow(
                icon = MikaIcons.clock,
                title = tr(R.string.browser_history),
                first = true,
                action = { Switch(checked = clearHistory, onCheckedChange = { clearHistory = it }) },
            )
            ListRow(
                icon = MikaIcons.globe,
                title = tr(R.string.browser_clear_site_data),
                subtitle = tr(R.string.browser_clear_site_data_sub),
                action = { Switch(checked = clearSiteData, onCheckedChange = { clearSiteData = it }) },
            )
            ListRow(
                icon = MikaIcons.refresh,
                title = tr(R.string.browser_clear_cache),
                action = { Switch(checked = clearCache, onCheckedChange = { clearCache = it }) },
            )
            // Cancel and Clear get equal weights, so they split the row width evenly with 10dp
            // between them.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cancel only calls onDismiss; nothing is cleared and the switch choices are
                // discarded with the sheet.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                ) { Text(tr(R.string.cancel), style = MikaType.bodyStrong) }
                // Clear is disabled unless at least one switch is on: all three off means the
                // button cannot be pressed. The flags are passed in the order history, site data,
                // cache, and the receiver must match that order. This sheet does not dismiss
                // itself after clearing.
                TextButton(
                    onClick = { onClear(clearHistory, clearSiteData, clearCache) },
                    modifier = Modifier.weight(1f),
                    enabled = clearHistory || clearSiteData || clearCache,
                ) { Text(tr(R.string.browser_clear), style = MikaType.bodyStrong) }
            }
        }
    }
}

/**
 * Find-in-page bar: the search field, a match counter and prev/next/close actions. The query is
 * debounced before it reaches [onQuery].
 */
@Composable
fun BrowserFindBar(
    find: FindState,
    onQuery: (String) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val c = MikaTheme.colors
    // Keying remember on find.active resets the local text to find.query each time the bar becomes
    // active or inactive. Between those changes the typed text is the source of truth, and later
    // changes to find.query are not copied back into the field.
    var text by remember(find.active) { mutableStateOf(find.query) }
    val focus = remember { FocusRequester() }
    // The Unit key runs this once, when the bar first enters composition, moving focus into the
    // field so the keyboard can open at once.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Each change to text cancels the previous effect and restarts the delay, so onQuery fires
    // only after 200ms without typing. Typing "a", "ab", "abc" with under 200ms between keys sends
    // just "abc". The initial text is also sent once, 200ms after the bar appears.
    LaunchedEffect(text) {
        delay(200)
        onQuery(text)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The pill-shaped search field takes all width left over after the counter and the three
        // action buttons.
        Row(
            Modifier
                .weight(1f)
                .height(40.dp)
                .background(c.fill, MikaShapes.pill)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                MikaIcons.search,
                contentDescription = null,
                tint = c.ink3,
                modifier = Modifier.size(16.dp),
            )
            // TextDirection.Content sets the direction from the typed characters, so right-to-left
            // queries display correctly. ImeAction.Search only sets the keyboard's action key; no
            // keyboard action handler is given.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
                    .focusRequester(focus)
                    .testTag("browser-find-input"),
            )
        }
        // The counter reflects the page's find state, not the local text, so it can lag the field
        // until the debounced query is applied. A blank query shows nothing, zero matches shows
        // the no-matches text, and otherwise it shows index over total, for example index 2 and 7
        // matches gives "2/7".
        val counter = when {
            find.query.isBlank() -> ""
            find.matches == 0 -> tr(R.string.browser_find_no_matches)
            else -> "${find.index}/${find.matches}"
        }
        // An empty counter is left out entirely, so no spacing is reserved for it.
        if (counter.isNotEmpty()) {
            Text(
                counter,
                style = MikaType.hint,
                color = c.ink3,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
        // Prev, next and close each pass their callback through unchanged; this bar does not check
        // whether there are any matches first.
        FindAction(MikaIcons.back, tr(R.string.browser_find_prev), onPrev)
        FindAction(MikaIcons.forward, tr(R.string.browser_find_next), onNext)
        FindAction(MikaIcons.close, tr(R.string.browser_find_close), onClose)
    }
}

/** A compact round action button in the find bar. */
@Composable
private fun FindAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The 36dp box is clipped to a circle before clickable, so the ripple stays round. The same
    // label serves as the click label and as the icon's content description.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = MikaTheme.colors.ink3,
            modifier = Modifier.size(17.dp),
        )
    }
}
