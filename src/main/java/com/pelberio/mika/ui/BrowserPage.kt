/*
 * The pieces around an open page in the browser: the page bar (close, site mark, the address or
 * the search query, which can be edited and opened again, reload or stop, and the loading line),
 * the login banner shown while the user logs in to a site for Mika, the frame the page view goes
 * in (its text-selection menu gains an item that asks Mika about the selected text), and the
 * toolbar under the page (back, forward, start page, share, more).
 */
package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserPage
import com.pelberio.mika.browser.SearchEngine
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MIcon
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

private val RELOAD: String get() = tr(R.string.browser_reload)
private val FORWARD: String get() = tr(R.string.browser_forward)
private val HOME: String get() = tr(R.string.browser_start_page)
private val SHARE: String get() = tr(R.string.browser_share)
private val LOGIN_TEXT: String get() = tr(R.string.browser_login_text)
private val LOGIN_APP_HINT: String get() = tr(R.string.browser_login_app_hint)
private val ASK_MIKA: String get() = tr(R.string.browser_ask_mika)

/** The selection menu item's id; any id the page's own items do not use. */
private const val ASK_ITEM_ID = 0x4d494b41

/** The bar above the page. [engines] let a search show as its query rather than its address. */
@Composable
fun BrowserPageBar(
    page: BrowserPage,
    face: SiteFace?,
    onClose: () -> Unit,
    onSubmit: (String) -> Unit,
    onReload: () -> Unit,
    onStop: () -> Unit,
    engines: List<SearchEngine>,
) {
    val c = MikaTheme.colors
    val focus = LocalFocusManager.current
    val query = remember(page.url, engines) { engines.firstNotNullOfOrNull { it.queryOf(page.url) } }
    // At rest the bar shows the query or the host; editing starts from the query or the address.
    val shown = query ?: WebUrlPolicy.host(page.url) ?: page.url
    var editing by remember { mutableStateOf(false) }
    var text by remember(page.url) { mutableStateOf(TextFieldValue(shown)) }
    Column(Modifier.fillMaxWidth().background(c.surface).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarIconButton(MikaIcons.close, tr(R.string.browser_close_tab), onClose)
            Row(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .background(c.fill, MikaShapes.pill)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (face != null && query == null) SiteBadge(face, 22.dp)
                else MIcon(if (query != null) MikaIcons.search else MikaIcons.globe, null, Modifier.size(MikaSize.smallIcon), c.ink3)
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                    cursorBrush = SolidColor(c.accent),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = {
                        if (text.text.isNotBlank()) onSubmit(text.text)
                        focus.clearFocus()
                    }),
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { f ->
                            if (f.isFocused == editing) return@onFocusChanged
                            editing = f.isFocused
                            // Focus selects the whole query or address, so typing replaces it.
                            val start = if (editing) query ?: page.url else shown
                            text = TextFieldValue(start, if (editing) TextRange(0, start.length) else TextRange(start.length))
                        }
                        .testTag("browser-address"),
                )
            }
            if (page.loading) BarIconButton(MikaIcons.close, tr(R.string.chat_stop), onStop)
            else BarIconButton(MikaIcons.refresh, RELOAD, onReload)
        }
        // The loading line under the bar; it keeps its height so the page does not jump.
        Box(Modifier.fillMaxWidth().height(2.dp)) {
            if (page.loading) {
                Box(
                    Modifier
                        .fillMaxWidth(page.progress.coerceIn(5, 100) / 100f)
                        .height(2.dp)
                        .background(c.accent),
                )
            }
        }
    }
}

/** Shown while the user logs in to a site for Mika; [onDone] says the login is finished. */
@Composable
fun LoginBanner(desktop: Boolean, onDone: () -> Unit) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.accentSoft)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("browser-login-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(LOGIN_TEXT, color = c.ink, style = MikaType.caption)
            // Mobile login pages sometimes only point to the app; the desktop site logs in anyway.
            if (!desktop) Text(LOGIN_APP_HINT, Modifier.padding(top = 2.dp), color = c.ink3, style = MikaType.hint)
        }
        MikaButton(tr(R.string.done), onDone, kind = ButtonKind.Primary, size = ButtonSize.Small)
    }
}

/**
 * The view the page goes in. Selecting text on the page adds "Ask Mika" to the selection menu:
 * it calls [onOpen] at once, then [onAskSelection] with a function that closes the menu, to be
 * called once the selection has been read.
 */
fun PageFrame(context: Context, onOpen: () -> Unit, onAskSelection: (done: () -> Unit) -> Unit): FrameLayout =
    object : FrameLayout(context) {
        override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback, type: Int): ActionMode? {
            val shown = if (type == ActionMode.TYPE_FLOATING) AskSelectionCallback(callback, onOpen, onAskSelection) else callback
            return super.startActionModeForChild(originalView, shown, type)
        }
    }

/** Passes the page's own selection menu through and adds the ask item to it. */
private class AskSelectionCallback(
    private val inner: ActionMode.Callback,
    private val onOpen: () -> Unit,
    private val onAskSelection: (done: () -> Unit) -> Unit,
) : ActionMode.Callback2() {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val created = inner.onCreateActionMode(mode, menu)
        if (created) addAsk(menu)
        return created
    }

    // The page may rebuild its items when the selection changes; the ask item goes back in.
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val changed = inner.onPrepareActionMode(mode, menu)
        if (menu.findItem(ASK_ITEM_ID) != null) return changed
        addAsk(menu)
        return true
    }

    private fun addAsk(menu: Menu) {
        if (menu.findItem(ASK_ITEM_ID) == null) menu.add(Menu.NONE, ASK_ITEM_ID, 0, ASK_MIKA)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != ASK_ITEM_ID) return inner.onActionItemClicked(mode, item)
        onOpen()
        onAskSelection { mode.finish() }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) = inner.onDestroyActionMode(mode)

    override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
        if (inner is ActionMode.Callback2) inner.onGetContentRect(mode, view, outRect)
        else super.onGetContentRect(mode, view, outRect)
    }
}

/** The bar under the page. */
@Composable
fun BrowserToolbar(
    page: BrowserPage,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .navigationBarsPadding()
            .heightIn(min = 48.dp)
            .testTag("browser-toolbar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        BarIconButton(MikaIcons.back, tr(R.string.back), onBack, enabled = page.canGoBack)
        BarIconButton(MikaIcons.forward, FORWARD, onForward, enabled = page.canGoForward)
        BarIconButton(Icons.Default.Home, HOME, onHome)
        BarIconButton(MikaIcons.share, SHARE, onShare)
        BarIconButton(MikaIcons.more, tr(R.string.more), onMore)
    }
}
