/*
 * Three bottom sheets of the browser page: the "more" sheet (find, copy link, open elsewhere,
 * favourite, desktop site, bookmark, downloads, tabs, history, new tab, clear data; each row closes
 * the sheet before it acts), the bookmarks sheet (open, and in edit mode rename or remove), and the
 * downloads sheet, which lists what pages downloaded this session and opens a finished file, or
 * the system's downloads list when the file cannot be opened. Like the sheets in
 * BrowserPowerSheets.kt, they change no browser data themselves but report through callbacks.
 */
package com.pelberio.mika.ui

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.browser.PageBookmark
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MIcon
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.MikaTextField
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.flow.StateFlow

private val FIND: String get() = tr(R.string.browser_find_in_page)
private val COPY_LINK: String get() = tr(R.string.browser_copy_link)
private val OPEN_OUTSIDE: String get() = tr(R.string.browser_open_outside)
private val FAVORITE: String get() = tr(R.string.browser_favorite)
private val DESKTOP: String get() = tr(R.string.browser_desktop_site)
private val BOOKMARK: String get() = tr(R.string.browser_bookmark)
private val BOOKMARKS: String get() = tr(R.string.browser_bookmarks_title)
private val NO_BOOKMARKS: String get() = tr(R.string.browser_no_bookmarks)
private val RENAME: String get() = tr(R.string.browser_rename)
private val DOWNLOADS: String get() = tr(R.string.browser_downloads_title)
private val NO_DOWNLOADS: String get() = tr(R.string.browser_no_downloads)

/** The page's "more" sheet. [face] and [host] are null for a page without a host. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserMoreSheet(
    face: SiteFace?,
    host: String?,
    favorite: Boolean,
    desktop: Boolean,
    onDismiss: () -> Unit,
    onFind: () -> Unit,
    onCopyLink: () -> Unit,
    onOpenOutside: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleDesktop: () -> Unit,
    bookmarked: Boolean,
    onToggleBookmark: () -> Unit,
    onDownloads: () -> Unit,
    onTabs: () -> Unit,
    tabsCount: Int,
    onHistory: () -> Unit,
    onNewTab: () -> Unit,
    onClearData: () -> Unit,
) {
    val c = MikaTheme.colors
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Every row closes the sheet first, then does its part.
    val then = { action: () -> Unit -> { onDismiss(); action() } }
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
                .verticalScroll(rememberScrollState())
                .testTag("browser-more"),
        ) {
            if (face != null && host != null) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SiteBadge(face, 36.dp)
                    Column(Modifier.weight(1f)) {
                        Text(face.name, color = c.ink, style = MikaType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(host, color = c.ink3, style = MikaType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            ListRow(icon = MikaIcons.search, title = FIND, first = true, onClick = then(onFind))
            ListRow(icon = MikaIcons.copy, title = COPY_LINK, onClick = then(onCopyLink))
            ListRow(icon = MikaIcons.external, title = OPEN_OUTSIDE, onClick = then(onOpenOutside))
            // Switch rows: the switch shows the state, and the row or the switch toggles it.
            if (host != null) {
                ListRow(
                    icon = MikaIcons.spark,
                    title = FAVORITE,
                    onClick = then(onToggleFavorite),
                    action = { MikaSwitch(favorite, { then(onToggleFavorite)() }) },
                )
            }
            ListRow(
                icon = MikaIcons.book,
                title = BOOKMARK,
                onClick = then(onToggleBookmark),
                action = { MikaSwitch(bookmarked, { then(onToggleBookmark)() }) },
            )
            ListRow(
                icon = MikaIcons.desktop,
                title = DESKTOP,
                onClick = then(onToggleDesktop),
                action = { MikaSwitch(desktop, { then(onToggleDesktop)() }) },
            )
            Hairline(inset = 0.dp)
            ListRow(icon = MikaIcons.doc, title = DOWNLOADS, first = true, onClick = then(onDownloads))
            ListRow(
                icon = MikaIcons.apps,
                title = tr(R.string.browser_tabs),
                trailing = if (tabsCount > 0) tabsCount.toString() else null,
                onClick = then(onTabs),
            )
            ListRow(icon = MikaIcons.plus, title = tr(R.string.browser_new_tab), onClick = then(onNewTab))
            ListRow(icon = MikaIcons.clock, title = tr(R.string.browser_history), onClick = then(onHistory))
            ListRow(icon = MikaIcons.trash, title = tr(R.string.browser_clear_data), onClick = then(onClearData))
        }
    }
}

/** The bookmarks. Tap opens one; in edit mode a bookmark can be renamed or removed instead. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksSheet(
    bookmarks: List<PageBookmark>,
    face: (String) -> SiteFace,
    onDismiss: () -> Unit,
    onOpen: (PageBookmark) -> Unit,
    onRemove: (PageBookmark) -> Unit,
    onRename: (PageBookmark, String) -> Unit,
) {
    val c = MikaTheme.colors
    var editing by rememberSaveable { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<PageBookmark?>(null) }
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
                .testTag("browser-bookmarks"),
        ) {
            SheetHeader(BOOKMARKS) {
                if (bookmarks.isNotEmpty()) {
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
            if (bookmarks.isEmpty()) SheetEmpty(NO_BOOKMARKS)
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                bookmarks.forEachIndexed { i, b ->
                    if (i > 0) Hairline(inset = 56.dp)
                    val host = WebUrlPolicy.host(b.url)
                    ListRow(
                        icon = MikaIcons.globe,
                        title = b.title.ifBlank { b.url },
                        subtitle = host?.let { face(it).name } ?: b.url,
                        first = true,
                        // While editing a tap renames instead of opening.
                        onClick = { if (editing) renaming = b else onOpen(b) },
                        action = {
                            if (editing) {
                                SmallAction(MikaIcons.trash, tr(R.string.browser_remove)) { onRemove(b) }
                            }
                        },
                    )
                }
            }
        }
    }
    renaming?.let { b ->
        var title by remember(b) { mutableStateOf(b.title) }
        MikaDialog(
            onDismiss = { renaming = null },
            title = { Text(RENAME) },
            content = { MikaTextField(title, { title = it }, Modifier.fillMaxWidth(), b.url, autoFocus = true) },
            confirmButton = {
                TextButton(onClick = {
                    renaming = null
                    onRename(b, title)
                }) { Text(tr(R.string.common_save)) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(tr(R.string.cancel)) } },
        )
    }
}

/** What pages downloaded; a tap opens the file, or the system's downloads list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsSheet(downloads: StateFlow<List<UserBrowser.Download>>, onDismiss: () -> Unit) {
    val c = MikaTheme.colors
    val ctx = LocalContext.current
    val list by downloads.collectAsState()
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
                .testTag("browser-downloads"),
        ) {
            SheetHeader(DOWNLOADS) {}
            if (list.isEmpty()) SheetEmpty(NO_DOWNLOADS)
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                list.forEachIndexed { i, d ->
                    if (i > 0) Hairline(inset = 56.dp)
                    ListRow(
                        icon = MikaIcons.doc,
                        title = d.name,
                        subtitle = WebUrlPolicy.host(d.url) ?: d.url,
                        first = true,
                        onClick = {
                            val dm = ctx.getSystemService(DownloadManager::class.java)
                            // Null until the download finished; then the system's list shows its progress.
                            val uri = runCatching { dm?.getUriForDownloadedFile(d.id) }.getOrNull()
                            val open = if (uri != null) {
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, dm?.getMimeTypeForDownloadedFile(d.id))
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            } else {
                                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                            }
                            try {
                                ctx.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (_: ActivityNotFoundException) {
                                Toast.makeText(ctx, tr(R.string.no_app_for_link), Toast.LENGTH_SHORT).show()
                            }
                        },
                    )
                }
            }
        }
    }
}

/** A sheet's title with room for an action at its end. */
@Composable
private fun SheetHeader(title: String, action: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MikaType.title, color = MikaTheme.colors.ink, modifier = Modifier.weight(1f))
        action()
    }
}

@Composable
private fun SheetEmpty(text: String) {
    Text(
        text,
        style = MikaType.body,
        color = MikaTheme.colors.ink3,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
    )
}

/** A round icon button at a row's end. */
@Composable
private fun SmallAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(34.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MIcon(icon, null, Modifier.size(15.dp), MikaTheme.colors.ink3)
    }
}
