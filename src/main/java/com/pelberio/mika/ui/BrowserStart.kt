/*
 * The browser's start page, shown when no page is open: a bar with back, history and the menu
 * (with the open tab count), the address-or-search field with the search engine in use, the
 * favourite sites as lettered tiles (a long press removes one, the last tile explains how to add
 * one), shortcuts to bookmarks and downloads with the newest bookmarks, and the recent pages. The
 * engine picker lists the built-in and the user's own engines and adds or removes own ones. Also
 * holds SiteBadge, the lettered site mark the other browser pieces share.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.browser.FavoriteSite
import com.pelberio.mika.browser.PageBookmark
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.SearchEngine
import com.pelberio.mika.browser.SearchEngines
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MIcon
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaTextField
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** What the start page tells the user who taps the add tile. */
val BROWSER_ADD_HINT: String get() = tr(R.string.browser_start_add_hint)

/**
 * Each label is a getter rather than a stored value, so every read calls tr again instead of
 * keeping one string from first use.
 */
private val START_TITLE: String get() = tr(R.string.browser_start_title)
private val START_HINT: String get() = tr(R.string.browser_start_search_hint)
private val FAVORITES: String get() = tr(R.string.browser_start_favorites)
private val ADD: String get() = tr(R.string.browser_start_add)
private val BOOKMARKS: String get() = tr(R.string.browser_bookmarks_title)
private val DOWNLOADS: String get() = tr(R.string.browser_downloads_title)
private val RECENT: String get() = tr(R.string.browser_start_recent)
private val ENGINE_TITLE: String get() = tr(R.string.browser_engine_title)
private val ENGINE_ADD: String get() = tr(R.string.browser_engine_add)
private val ENGINE_NAME: String get() = tr(R.string.browser_engine_name)
/**
 * This is a plain constant, not translated, and EnginePicker passes it as the template field's
 * label, so it reads the same in every language.
 */
private const val ENGINE_TEMPLATE = "https://example.com/search?q=%s"
private val ENGINE_BAD: String get() = tr(R.string.browser_engine_bad)

/** Favourite tiles per row. */
private const val TILES_PER_ROW = 4

/** Newest bookmarks listed on the start page; the sheet has all of them. */
private const val START_BOOKMARKS = 3

/** 内置浏览器的起始页。 */
@Composable
fun BrowserStart(
    favorites: List<FavoriteSite>,
    recent: List<RecentItem>,
    face: (String) -> SiteFace,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenFavorite: (FavoriteSite) -> Unit,
    onRemoveFavorite: (FavoriteSite) -> Unit,
    onAddFavorite: () -> Unit,
    onClearRecent: () -> Unit,
    bookmarks: List<PageBookmark>,
    onOpenBookmark: (PageBookmark) -> Unit,
    onBookmarks: () -> Unit,
    onDownloads: () -> Unit,
    tabsCount: Int,
    onMenu: () -> Unit,
    onHistory: () -> Unit,
    engine: SearchEngine,
    customEngines: List<SearchEngine>,
    onSelectEngine: (SearchEngine) -> Unit,
    onAddEngine: (String, String) -> Boolean,
    onRemoveEngine: (SearchEngine) -> Unit,
) {
    // rememberSaveable keeps the typed text and whether the engine picker is open when the screen
    // is recreated, so neither is lost on rotation.
    val c = MikaTheme.colors
    var input by rememberSaveable { mutableStateOf("") }
    var enginesOpen by rememberSaveable { mutableStateOf(false) }
    // The test tag lets UI tests find the start page as a whole.
    Column(Modifier.fillMaxSize().testTag("browser-start")) {
        TopBar(START_TITLE, MikaIcons.back, onBack, tr(R.string.back)) {
            BarIconButton(MikaIcons.clock, tr(R.string.browser_history), onHistory)
            Box {
                BarIconButton(MikaIcons.more, tr(R.string.more), onMenu)
                // The open tab count rides on the menu button, which leads to the tabs.
                if (tabsCount > 0) {
                    // The count is drawn in the same Box as the menu button and pinned to its
                    // top-end corner. The accent background comes before the horizontal padding,
                    // so the pill includes that padding. Nothing is drawn when there are no open
                    // tabs.
                    Text(
                        tabsCount.toString(),
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 2.dp)
                            .background(c.accent, CircleShape)
                            .padding(horizontal = 5.dp),
                        color = c.onAccent,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        // weight(1f) gives this scrolling column all the height left under the top bar. The
        // keyboard and navigation-bar paddings keep the bottom of the content reachable above
        // them.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = MikaSpace.page),
        ) {
            // The address field: Go opens what was typed, the engine chip picks the search engine.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = MikaSpace.s8)
                    .heightIn(min = 46.dp)
                    .background(c.surface, MikaShapes.pill)
                    .padding(start = 14.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The search glyph is decorative, so its content description is null.
                MIcon(MikaIcons.search, null, Modifier.size(MikaSize.smallIcon), c.ink3)
                Box(Modifier.weight(1f)) {
                    // The hint is layered under the text field in the same Box and shows only
                    // while nothing is typed. It stands in for a placeholder, which BasicTextField
                    // does not draw.
                    if (input.isEmpty()) Text(START_HINT, color = c.ink3, style = MikaType.body, maxLines = 1)
                    // TextDirection.Content lays the typed text out by its own script, so a
                    // right-to-left query reads correctly. The Uri keyboard and the Go action suit
                    // addresses.
                    BasicTextField(
                        value = input,
                        onValueChange = { input = it },
                        singleLine = true,
                        textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                        cursorBrush = SolidColor(c.accent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = {
                            if (input.isNotBlank()) {
                                // Only non-blank input is submitted, so Go on an empty field or on
                                // spaces does nothing. The text is passed untrimmed, so " cats"
                                // arrives with its leading space. It is cleared afterwards so the
                                // field is empty when the start page shows again.
                                onSubmit(input)
                                input = ""
                            }
                        }),
                        modifier = Modifier.fillMaxWidth().testTag("browser-start-input"),
                    )
                }
                // The engine chip shows the current engine's name. Tapping it only sets
                // enginesOpen; the check at the end of this function then draws the picker.
                Text(
                    engine.name,
                    Modifier
                        .clip(MikaShapes.pill)
                        .background(c.fill)
                        .clickable(role = Role.Button) { enginesOpen = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = c.ink2,
                    style = MikaType.caption,
                    maxLines = 1,
                )
            }

            // This labels the favourites grid that follows.
            GroupLabel(FAVORITES, Modifier.padding(top = MikaSpace.s8))
            // The add tile closes the list, so an empty list still offers it.
            val tiles: List<FavoriteSite?> = favorites + null
            // Rows are cut from favourites plus one trailing null. For example, 5 favourites make
            // 6 items: a row of 4, then a row holding the fifth site and the add tile. With no
            // favourites there is a single row with just the add tile.
            tiles.chunked(TILES_PER_ROW).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = MikaSpace.s12)) {
                    row.forEach { site ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                            // null can only be the appended add tile, because favorites itself
                            // holds no nulls.
                            if (site == null) {
                                AddTile(onAddFavorite)
                            } else {
                                // The badge's face is looked up from the site's host each time
                                // this tile composes. Both callbacks capture this site, so a tile
                                // always acts on its own favourite.
                                FavoriteTile(face(site.host), { onOpenFavorite(site) }, { onRemoveFavorite(site) })
                            }
                        }
                    }
                    // Spacers of equal weight fill the empty slots of a short last row. This keeps
                    // its tiles as wide as those in full rows; a row of 2 gets 2 spacers.
                    repeat(TILES_PER_ROW - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            // This card holds the bookmarks entry, a few bookmarks and the downloads entry, in
            // that order.
            GroupCard(Modifier.padding(top = MikaSpace.s8)) {
                // The trailing number is the size of the whole bookmarks list, not just the rows
                // shown below. It is left out when there are none.
                ListRow(
                    icon = MikaIcons.book,
                    title = BOOKMARKS,
                    first = true,
                    trailing = if (bookmarks.isNotEmpty()) bookmarks.size.toString() else null,
                    onClick = onBookmarks,
                )
                // At most START_BOOKMARKS rows are shown, taken from the front of the list as
                // given. A bookmark with a blank title shows its URL as the title.
                bookmarks.take(START_BOOKMARKS).forEach { b ->
                    ListRow(
                        icon = MikaIcons.globe,
                        title = b.title.ifBlank { b.url },
                        subtitle = b.url,
                        onClick = { onOpenBookmark(b) },
                    )
                }
                // Downloads is always the last row, whether or not any bookmarks are listed.
                ListRow(icon = MikaIcons.doc, title = DOWNLOADS, onClick = onDownloads)
            }

            // The recent header sits in a row so that the clear button can sit at its end.
            Row(
                Modifier.fillMaxWidth().padding(top = MikaSpace.s16),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GroupLabel(RECENT, Modifier.weight(1f))
                // The clear button appears only when there is something to clear.
                if (recent.isNotEmpty()) {
                    TextButton(onClearRecent) { Text(tr(R.string.browser_clear), color = c.accent, style = MikaType.caption) }
                }
            }
            GroupCard {
                // An empty list shows a note instead of rows; the loop below then adds nothing.
                if (recent.isEmpty()) {
                    Text(
                        tr(R.string.browser_no_recent),
                        Modifier.fillMaxWidth().padding(16.dp),
                        color = c.ink3,
                        style = MikaType.body,
                    )
                }
                // The clock is read once per composition so every row measures its age from the
                // same instant. The labels update only when this screen recomposes.
                val now = System.currentTimeMillis()
                // Searches get the search icon and pages the globe. Only index 0 is marked first,
                // so the card styles its top row.
                recent.forEachIndexed { i, r ->
                    ListRow(
                        icon = if (r.search) MikaIcons.search else MikaIcons.globe,
                        title = r.title,
                        subtitle = r.subtitle,
                        first = i == 0,
                        trailing = StartPageModel.relativeTime(r.openedAtMs, now),
                        onClick = { onOpenUrl(r.url) },
                    )
                }
            }
            // The trailing space keeps the last recent row clear of the screen's bottom edge.
            Spacer(Modifier.height(MikaSpace.s24))
        }
    }

    // The picker is a dialog composed outside the page column. Choosing an engine closes it before
    // handing the engine up, and dismissing only closes it. Adding and removing go straight to the
    // callbacks and leave it open.
    if (enginesOpen) {
        EnginePicker(
            engine,
            customEngines,
            { enginesOpen = false },
            { e ->
                enginesOpen = false
                onSelectEngine(e)
            },
            onAddEngine,
            onRemoveEngine,
        )
    }
}

/** A favourite: its lettered badge and name; a long press offers to remove it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteTile(face: SiteFace, onOpen: () -> Unit, onRemove: () -> Unit) {
    // Plain remember means an open remove menu closes if the screen is recreated.
    var menu by remember { mutableStateOf(false) }
    // Clipping before the click handler keeps the ripple inside the tile shape. A tap opens the
    // site and a long press only opens the menu.
    Column(
        Modifier
            .clip(MikaShapes.tile)
            .combinedClickable(role = Role.Button, onLongClick = { menu = true }, onClick = onOpen)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Placing the menu inside the tile's Column anchors it to this tile.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The menu closes before onRemove runs, so it does not linger if the tile leaves the
            // grid.
            DropdownMenuItem(
                text = { Text(tr(R.string.browser_remove)) },
                onClick = {
                    menu = false
                    onRemove()
                },
            )
        }
        // The 48 dp badge matches the add tile's 48 dp circle, so both kinds of tile line up in a
        // row.
        SiteBadge(face, 48.dp)
        // A long site name stays on one line and is cut with an ellipsis, keeping the tiles the
        // same height.
        Text(
            face.name,
            Modifier.padding(top = 6.dp),
            color = MikaTheme.colors.ink2,
            style = MikaType.hint,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/** The last tile: a plus that tells how favourites are added. */
@Composable
private fun AddTile(onClick: () -> Unit) {
    // The add tile mirrors FavoriteTile's shape, padding and 48 dp circle, but has only a plain
    // click and no menu.
    val c = MikaTheme.colors
    Column(
        Modifier
            .clip(MikaShapes.tile)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The plus sits in a filled circle the same size as a site badge.
        Box(Modifier.size(48.dp).background(c.fill, CircleShape), contentAlignment = Alignment.Center) {
            MIcon(MikaIcons.plus, null, Modifier.size(MikaSize.icon), c.ink3)
        }
        // The label uses the muted colour, setting the add tile apart from real favourites.
        Text(ADD, Modifier.padding(top = 6.dp), color = c.ink3, style = MikaType.hint, maxLines = 1)
    }
}

/** A site's mark: its initial on its colour, in a circle [size] wide. */
@Composable
internal fun SiteBadge(face: SiteFace, size: Dp) {
    // face.color is made into a Compose Color and painted as a circle of the given size.
    Box(
        Modifier.size(size).background(Color(face.color), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The letter's size is 42% of the diameter turned into sp: a 48 dp badge gets 20.16 sp. It
        // is always white, whatever the badge colour.
        Text(face.initial, color = Color.White, fontSize = (size.value * 0.42f).sp, maxLines = 1)
    }
}

/** Picks the search engine; the user's own engines can be removed, and new ones added. */
@Composable
private fun EnginePicker(
    selected: SearchEngine,
    custom: List<SearchEngine>,
    onDismiss: () -> Unit,
    onSelect: (SearchEngine) -> Unit,
    onAdd: (String, String) -> Boolean,
    onRemove: (SearchEngine) -> Unit,
) {
    // adding, name and template survive recreation; bad uses plain remember, so the error line
    // resets then.
    val c = MikaTheme.colors
    var adding by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var template by rememberSaveable { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    // One dialog switches between the engine list and the add form using adding. The title, body
    // and both buttons all read that flag.
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(if (adding) ENGINE_ADD else ENGINE_TITLE) },
        content = {
            if (adding) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Focus goes to the name field when the form opens.
                    MikaTextField(name, { name = it }, Modifier.fillMaxWidth(), ENGINE_NAME, autoFocus = true)
                    // Editing the template hides the error, but editing the name does not, since
                    // the error shows under the template.
                    MikaTextField(template, { template = it; bad = false }, Modifier.fillMaxWidth(), ENGINE_TEMPLATE)
                    // The error shows only after a save was refused.
                    if (bad) Text(ENGINE_BAD, color = c.bad, style = MikaType.hint)
                }
            } else {
                // The list is capped at 420 dp and scrolls. Built-in engines come first, then the
                // user's own, all in one radio group. A row is checked when its id matches the
                // selected engine's id.
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    (SearchEngines.BUILT_IN + custom).forEachIndexed { i, e ->
                        RadioRow(
                            title = e.name,
                            selected = e.id == selected.id,
                            onClick = { onSelect(e) },
                            first = i == 0,
                        ) {
                            // Only engines found in custom get the remove button, so built-in
                            // engines cannot be removed here.
                            if (e in custom) {
                                Box(
                                    Modifier
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .clickable(role = Role.Button, onClickLabel = tr(R.string.browser_remove)) { onRemove(e) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    MIcon(MikaIcons.trash, null, Modifier.size(15.dp), c.ink3)
                                }
                            }
                        }
                    }
                    // Adding switches the same dialog to the form instead of opening another one.
                    ListRow(icon = MikaIcons.plus, title = ENGINE_ADD, onClick = { adding = true })
                }
            }
        },
        confirmButton = {
            if (adding) {
                // onAdd decides whether the entry is accepted. On true the form is cleared and the
                // list returns. On false the typed values stay so they can be corrected, and the
                // error shows.
                TextButton(onClick = {
                    if (onAdd(name, template)) {
                        adding = false
                        name = ""
                        template = ""
                    } else {
                        bad = true
                    }
                }) { Text(tr(R.string.common_save)) }
            } else {
                // Done only closes the picker, because tapping a row already applies the choice.
                TextButton(onClick = onDismiss) { Text(tr(R.string.done)) }
            }
        },
        dismissButton = if (adding) {
            { TextButton(onClick = { adding = false; bad = false }) { Text(tr(R.string.cancel)) } }
        } else {
            // The list has no dismiss button. In the form, Cancel returns to the list and hides
            // the error, but keeps the typed name and template.
            null
        },
    )
}
