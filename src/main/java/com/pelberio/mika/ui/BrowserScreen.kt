/*
 * Shows the browser screen for a UserBrowser: it gathers the browser's state flows, shows the
 * start page when there is no page, and otherwise shows the page bar, the web page frame and the
 * toolbar. The panels are shown or hidden by saveable flags, and each panel's callbacks call back
 * into the browser. The file picker and the Android permission requests go through activity-result
 * launchers. Each pending request id is kept in saveable state and handed to the browser along
 * with the result. The page engine's host is opened when the screen enters composition and closed
 * when it leaves, and a fullscreen dialog can take over the whole window.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserFavorites
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.PageBackground
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.pelberio.mika.browser.BrowserPage
import com.pelberio.mika.browser.BrowserPermissionRequests
import com.pelberio.mika.browser.BrowserTab
import com.pelberio.mika.browser.FavoriteEdits
import com.pelberio.mika.browser.FilePickRequest
import com.pelberio.mika.browser.FindState
import com.pelberio.mika.browser.FullscreenVideo
import com.pelberio.mika.browser.PageBookmark
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.RecentPage
import com.pelberio.mika.browser.SearchEngineChoices
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.SiteLook
import com.pelberio.mika.browser.SiteLooks
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.core.uistate.PageDialog
import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.MikaDialog

/**
 * Both fine and coarse location are requested, but locationGrantAnswer accepts any single grant,
 * so coarse alone is enough to allow geolocation.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * 内置浏览器画面：起始页、网页、各个面板和对话框。
 */
@Composable
fun BrowserScreen(browser: UserBrowser, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // 选文件（<input type=file>）的结果喂回 UserBrowser，由它交还页面。
    // 选择器的请求 id 放在 rememberSaveable：画面被系统回收后回来，靠它找回悬着的请求。
    val filePickerId = rememberSaveable { mutableStateOf<String?>(null) }
    // OpenDocument yields one Uri, or null when the user cancels; listOfNotNull turns a cancel
    // into an empty list, so onFilePicked always gets a list. The state holder itself is passed,
    // not its value, so the browser can read and reset the pending id.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { fileChooserAnswerFromList(browser, filePickerId, listOfNotNull(it)) }
    // 多选版：<input multiple> 走它，照样一起喂回 UserBrowser 交还页面。
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { fileChooserAnswerFromList(browser, filePickerId, it) }

    // 网页要用摄像头、麦克风或定位时，先向 Android 要权限；结果喂回 UserBrowser。
    val mediaAskId = rememberSaveable { mutableStateOf<String?>(null) }
    // Location keeps its own pending id apart from media, and both ids are checked further down
    // before any permission dialog is shown.
    val locationAskId = rememberSaveable { mutableStateOf<String?>(null) }
    // RequestMultiplePermissions gives a map from each permission name to whether it was granted,
    // and that whole map goes to the browser with the pending id.
    val askMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { mediaGrantAnswer(browser, mediaAskId, it) }
    val askLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { locationGrantAnswer(browser, locationAskId, it) }

    // Each value below recomposes the screen when its flow emits; the screen keeps no other copy
    // of the browser's data.
    val page by browser.page.collectAsState()
    val dialog by browser.dialog.collectAsState()
    val notice by browser.notice.collectAsState()
    val picking by browser.filePick.collectAsState()
    val pagePermission by browser.pagePermission.collectAsState()
    val geoPermission by browser.geoPermission.collectAsState()
    val sites by browser.sites.entries.collectAsState()
    val recentPages by browser.recent.entries.collectAsState()
    val favoriteEdits by browser.favorites.edits.collectAsState()
    val bookmarks by browser.bookmarks.entries.collectAsState()
    val looks by browser.looks.entries.collectAsState()
    val tabs by browser.tabs.collectAsState()
    val find by browser.find.collectAsState()
    val fullscreen by browser.fullscreen.collectAsState()
    val provider by browser.searchEngine.choices.collectAsState()
    // May be null when the context is not inside an Activity; the host then falls back to the
    // application context, and closeHost is told there is no configuration change.
    val activity = remember(ctx) { ctx.findActivity() }

    // 各个面板开没开；rememberSaveable，画面重建后照旧。
    var moreOpen by rememberSaveable { mutableStateOf(false) }
    var bookmarksOpen by rememberSaveable { mutableStateOf(false) }
    var downloadsOpen by rememberSaveable { mutableStateOf(false) }
    // 「更多」菜单（标签页/浏览历史/浏览数据清除）。
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    var tabsOpen by rememberSaveable { mutableStateOf(false) }
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    var clearOpen by rememberSaveable { mutableStateOf(false) }

    // Rebuilt only when looks change, so a site's name and icon always come from the current
    // looks.
    val face = remember(looks) { { host: String -> browser.faceOf(host, looks) } }
    // Recomputed when either the local favorite edits or the known sites change.
    val favorites = remember(favoriteEdits, sites) { BrowserFavorites.combine(favoriteEdits, sites) }
    // Keyed on looks rather than face: face is derived from looks alone, so this still picks up
    // every change in naming.
    val allRecent = remember(recentPages, looks, provider) {
        StartPageModel.recentRows(recentPages, { face(it).name }, provider.all)
    }
    // 起始页只列最近的十条，完整的在浏览历史里。
    val recent = remember(allRecent) { allRecent.take(10) }

    // Short toast bound to the current context; every optional error message from the browser is
    // shown through this.
    val toast = remember(ctx) { { msg: String -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() } }
    // 「问问这页」的助手，跟着浏览器走。
    val scope = rememberCoroutineScope()
    // One assistant per browser. It gets the application context and this composition's coroutine
    // scope, so its coroutines are cancelled when the screen leaves composition.
    val pageChat = remember(browser) {
        PageChat(ctx.applicationContext, browser, scope)
    }
    // Null on the start page, so the assistant is also told when the user goes back to the start
    // page.
    val pageUrl = page?.url
    // 换页时告诉页助手。
    LaunchedEffect(pageUrl) { pageChat.onPage(pageUrl) }
    // 选文件：页面点 <input type=file> 进来时替它把系统选择器拉出来。
    // 只在没有选择器在等、请求也还没开始、且仍是当前请求时拉一次。
    LaunchedEffect(picking, filePickerId.value) {
        // The effect runs again whenever the request or the saved id changes; with no request
        // there is nothing to launch.
        val pick = picking ?: return@LaunchedEffect
        // A saved id means a chooser is already open, and started stops a second launch of the
        // same request after recomposition.
        if (filePickerId.value != null || pick.started) return@LaunchedEffect
        // Reads the flow again, because the captured value may already have been replaced by a
        // newer request or cleared.
        val live = browser.filePick.value
        if (live?.id == pick.id) {
            // Marks the request and saves its id before launching, so a result that comes back
            // after the screen is recreated can still be matched to this request.
            pick.started = true
            filePickerId.value = pick.id
            val p = pick.params
            val mimes = chooserMimeTypes(p)
            // Only MODE_OPEN_MULTIPLE uses the multi-select launcher; every other mode opens a
            // single document.
            if (p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                pickFiles.launch(mimes)
            } else {
                pickFile.launch(mimes)
            }
        }
    }
    // 挂载点：页面引擎挂在这个画面上，优先用 Activity 作 Context。
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once per browser and activity pair, so the engine is not recreated on each
    // recomposition.
    val place = remember(browser, activity) {
        browser.newHost(activity ?: ctx.applicationContext)
    }
    // Opens the host when this screen enters composition and closes it when it leaves, in that
    // order.
    DisposableEffect(browser, place, lifecycle) {
        browser.openHost(place)
        // 回到前台时告诉浏览器这个挂载点又开始了。
        val reviewOnStart = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) browser.hostStarted(place)
        }
        // An observer added while the lifecycle is already started is brought up to date with
        // ON_START as well, so hostStarted also runs right after openHost.
        lifecycle.addObserver(reviewOnStart)
        onDispose {
            lifecycle.removeObserver(reviewOnStart)
            // Passes true only while the activity is being recreated for a configuration change
            // such as rotation; without an activity it is false.
            browser.closeHost(place, activity?.isChangingConfigurations == true)
        }
    }

    // 有页面或标签页时，返回键交给浏览器处理。
    BackHandler(enabled = page != null || tabs.isNotEmpty()) { browser.systemBack() }
    // 查找条开着时，返回键先关它。
    BackHandler(enabled = find.active) { browser.stopFind() }

    // 浏览器发来的提示用 Toast 显示一次。
    LaunchedEffect(notice) {
        // Toasts once, then tells the browser it has been shown, so the same notice is not shown
        // again on the next recomposition.
        val text = notice ?: return@LaunchedEffect
        toast(text)
        browser.noticeShown()
    }

    // Holds only the start page or the open page; the sheets and dialogs further down are drawn
    // after it, so they appear on top.
    PageBackground {
        val p = page
        // Local copy so the delegated state property can be smart-cast to non-null in the branch
        // below.
        if (p == null) {
            // 起始页上不留「更多」面板。
            LaunchedEffect(Unit) { moreOpen = false }
            // The arguments are positional and follow BrowserStart's parameter order. Actions that
            // return a message show it as a toast; a null return shows nothing.
            BrowserStart(
                favorites,
                recent,
                face,
                onBack,
                { input -> browser.submit(input)?.let(toast) },
                { url -> browser.open(url)?.let(toast) },
                { site -> browser.openFavorite(site)?.let(toast) },
                { site ->
                    browser.favorites.remove(site.host)
                    // The toast uses the site's display name from face, not the raw host.
                    toast(tr(R.string.browser_removed, face(site.host).name))
                },
                { toast(BROWSER_ADD_HINT) },
                browser.recent::clear,
                bookmarks,
                { b -> browser.open(b.url)?.let(toast) },
                { bookmarksOpen = true },
                { downloadsOpen = true },
                tabs.size,
                { menuOpen = true },
                { historyOpen = true },
                provider.selected,
                provider.custom,
                browser.searchEngine::select,
                browser.searchEngine::addCustom,
                { browser.searchEngine.removeCustom(it.id) },
            )
        } else {
            // Null when the URL has no host. The page then has no face, the favorite toggle does
            // nothing, and the assistant overlay shows the URL instead of a name.
            val host = WebUrlPolicy.host(p.url)
            // 这一页要登录、而这个站还没登录过：给个登录横幅。
            val loginBanner = p.loginFor != null && !BrowserFavorites.loggedIn(sites, p.loginFor)
            // From top to bottom: page bar, optional find bar, optional login banner, the page
            // itself, optional ask bar, toolbar. Only the page box has a weight, so it takes the
            // space the others leave.
            Column(Modifier.fillMaxSize()) {
                BrowserPageBar(
                    p,
                    host?.let(face),
                    browser::closePage,
                    { input -> browser.submit(input)?.let(toast) },
                    browser::reload,
                    browser::stopLoading,
                    provider.all,
                )
                val findState = find
                if (findState.active) {
                    BrowserFindBar(
                        findState,
                        browser::find,
                        { browser.findNext(false) },
                        { browser.findNext(true) },
                        browser::stopFind,
                    )
                }
                // True only when the page names a login site and that site is not yet logged in
                // according to the known sites.
                if (loginBanner) {
                    LoginBanner(p.desktop, browser::finishLogin)
                }
                // The assistant's current mode decides below whether the ask bar is shown.
                val mode = pageChat.mode
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The factory runs once for each AndroidView. It builds the frame and
                    // registers it as the container for this host; onRelease clears that
                    // registration.
                    AndroidView(
                        factory = { frameCtx ->
                            PageFrame(frameCtx, pageChat::open) { done ->
                                browser.readSelection { text ->
                                    done()
                                    // done() always runs first; the assistant is asked only when
                                    // some text was actually selected.
                                    if (text != null) pageChat.askAbout(text)
                                }
                            }.also { browser.setContainer(place, it) }
                        },
                        modifier = Modifier.fillMaxSize().testTag("browser-page"),
                        // 释放时把页面引擎从这个挂载点摘下来。
                        onRelease = { browser.setContainer(place, null) },
                    )
                    // Prefers the site's display name and falls back to the full URL when there is
                    // no host.
                    val name = host?.let { face(it).name } ?: p.url
                    PageAskOverlay(pageChat, name, p.title)
                }
                // 登录横幅开着时不挂输入条。
                if (mode == PageAskMode.Bar && !loginBanner) {
                    // imePadding keeps the bar above the on-screen keyboard.
                    PageAskBar(pageChat, Modifier.imePadding())
                }
                // The share action returns an optional error message, which is shown as a toast.
                BrowserToolbar(
                    p,
                    browser::goBack,
                    browser::goForward,
                    browser::goHome,
                    { share(ctx, p.url, p.title)?.let(toast) },
                    { moreOpen = true },
                )
            }
            // moreOpen survives recreation, so the start-page branch sets it back to false;
            // otherwise the sheet would pop up again when the next page opens.
            if (moreOpen) {
                // A page without a host can never count as a favorite.
                val favorite = host != null && BrowserFavorites.contains(favorites, host)
                // 比较书签时忽略首尾空白和 # 之后的部分。
                val bookmarked = bookmarks.any {
                    it.url.trim().substringBefore('#') == p.url.trim().substringBefore('#')
                }
                BrowserMoreSheet(
                    host?.let(face),
                    host,
                    favorite,
                    p.desktop,
                    { moreOpen = false },
                    browser::startFind,
                    {
                        val clipboard = ctx.getSystemService(ClipboardManager::class.java)
                        // The clip label is the page title, or the URL when the title is blank;
                        // the clip text is always the URL.
                        clipboard?.setPrimaryClip(ClipData.newPlainText(p.title.ifBlank { p.url }, p.url))
                        toast(tr(R.string.browser_link_copied))
                    },
                    { openOutside(ctx, p.url)?.let(toast) },
                    {
                        // Does nothing when the page has no host.
                        if (host != null) {
                            if (favorite) {
                                browser.favorites.remove(host)
                                toast(tr(R.string.browser_unfavorited))
                            } else {
                                browser.favorites.add(host)
                                toast(tr(R.string.browser_favorited))
                            }
                        }
                    },
                    {
                        // Inside this lambda p.desktop is still the old value, so the toast
                        // reports the new mode: true before the switch means it is now mobile.
                        browser.setDesktop(!p.desktop)
                        toast(
                            if (p.desktop) tr(R.string.browser_switched_mobile)
                            else tr(R.string.browser_switched_desktop)
                        )
                    },
                    bookmarked,
                    {
                        // Removal uses the page URL as it is, while the check above compares
                        // trimmed URLs without the fragment. Adding shows a toast only when add
                        // reports true.
                        if (bookmarked) {
                            browser.bookmarks.remove(p.url)
                            toast(tr(R.string.browser_unbookmarked))
                        } else if (browser.bookmarks.add(p.url, p.title)) {
                            toast(tr(R.string.browser_bookmarked))
                        }
                    },
                    { downloadsOpen = true },
                    { tabsOpen = true },
                    tabs.size,
                    { historyOpen = true },
                    browser::newTab,
                    { clearOpen = true },
                )
            }
        }
    }
    // Opening a bookmark closes the sheet first; removing or renaming one leaves it open.
    if (bookmarksOpen) {
        BookmarksSheet(
            bookmarks,
            face,
            { bookmarksOpen = false },
            { b ->
                bookmarksOpen = false
                browser.open(b.url)?.let(toast)
            },
            { b ->
                browser.bookmarks.remove(b.url)
                toast(tr(R.string.browser_unbookmarked))
            },
            { b, title -> browser.bookmarks.rename(b.url, title) },
        )
    }
    // Shows the browser's downloads; the sheet only closes itself.
    if (downloadsOpen) {
        DownloadsSheet(browser.downloads) { downloadsOpen = false }
    }

    // 网页要用麦克风/摄像头：征得了 Android 自己的允许才交付。
    // 正在等系统授权时不叠问询框。
    val mediaAsking = mediaAskId.value != null || locationAskId.value != null
    // Hidden while either system request is pending. Allowing passes both pending ids, so the
    // browser can tell whether a system request is already open.
    pagePermission?.takeIf { !mediaAsking }?.let { req ->
        WebPermissionDialog(
            req.origin,
            mediaPermissionText(req.value.resources),
            { mediaPermissionRequest(browser, req, askMedia, mediaAskId, locationAskId, ctx) },
            { denyPagePermission(browser, req) },
        )
    }
    // 定位：照样征得了系统允许才递交；媒体问询框在时先不问。
    geoPermission?.takeIf { !mediaAsking && pagePermission == null }?.let { req ->
        WebPermissionDialog(
            req.origin,
            tr(R.string.browser_permission_location),
            { locationPermissionRequest(browser, req, askLocation, mediaAskId, locationAskId, ctx) },
            { denyGeolocation(browser, req) },
        )
    }

    // Each menu entry closes the menu before it opens the sheet it leads to.
    if (menuOpen) {
        BrowserMenuSheet(
            tabs.size,
            { menuOpen = false },
            { menuOpen = false; tabsOpen = true },
            { menuOpen = false; historyOpen = true },
            { menuOpen = false; clearOpen = true },
        )
    }
    // Choosing a tab or making a new one closes the sheet; closing a tab leaves it open.
    if (tabsOpen) {
        TabsSheet(
            tabs,
            { tabsOpen = false },
            {
                tabsOpen = false
                browser.selectTab(it)
            },
            browser::closeTab,
            {
                tabsOpen = false
                browser.newTab()
            },
        )
    }
    // Gets the full recent list, not the ten shown on the start page, and reads the current clock
    // on every recomposition.
    if (historyOpen) {
        HistorySheet(
            allRecent,
            System.currentTimeMillis(),
            { historyOpen = false },
            {
                historyOpen = false
                browser.open(it.url)?.let(toast)
            },
            { browser.recent.remove(it.url) },
            browser.recent::clear,
        )
    }
    // Closes the sheet, then hands the three chosen flags and the toast to the browser.
    if (clearOpen) {
        ClearDataSheet(
            { clearOpen = false },
            { history, siteData, cache ->
                clearOpen = false
                browser.clearBrowsingData(history, siteData, cache)
                toast(tr(R.string.browser_data_cleared))
            },
        )
    }

    // 网页请求全屏：独占整个画面，系统栏藏起来；关掉对话框就退出全屏。
    fullscreen?.let { fs ->
        key(fs) {
            // key(fs) gives each new fullscreen request its own dialog and views. The dialog drops
            // the platform's default width and does not fit its content to the system bars.
            Dialog(
                onDismissRequest = { browser.exitFullscreen() },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            ) {
                val view = LocalView.current
                // May be null; every use below is null-safe.
                val controller = remember(view) { ViewCompat.getWindowInsetsController(view) }
                // Hides the system bars while the dialog is shown, and a swipe brings them back
                // for a moment. They are shown again when the dialog leaves composition.
                DisposableEffect(view) {
                    controller?.hide(WindowInsetsCompat.Type.systemBars())
                    controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
                }
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    // 把视频视图从原父容器挪进全屏容器。
                    AndroidView(
                        factory = { frameCtx ->
                            FrameLayout(frameCtx).also {
                                (fs.view.parent as? ViewGroup)?.removeView(fs.view)
                                // A View can have only one parent, so it is first removed from its
                                // old parent; addView would throw otherwise. onRelease removes it
                                // again when the dialog goes away.
                                it.addView(
                                    fs.view,
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { it.removeView(fs.view) },
                    )
                }
            }
        }
    }

    // A page dialog is answered with whether the user confirmed and any text they entered.
    dialog?.let { d -> PageDialogBox(d) { ok, text -> browser.answerDialog(ok, text) } }
}

/*
 * Helpers that link the browser screen's Compose state holders to UserBrowser. They read State and
 * MutableState values, open and close sheets, and turn Android permission-prompt and file-picker
 * results into answers for the page's pending requests. A page request goes through two steps.
 * First a request function checks which system permissions are missing: it either answers the page
 * at once or stores the request id in a MutableState and launches a system prompt. Later the
 * matching answer function reads that id, clears it and replies to the browser. The stored media
 * and location ids act as one shared lock, so each answer function must clear its id before a new
 * prompt can start.
 */

private fun readFilePickerId(filePickerId: MutableState<String?>): String? = filePickerId.value
private fun writeFilePickerId(filePickerId: MutableState<String?>, value: String?) { filePickerId.value = value }
/**
 * Answers the pending file chooser with the one picked Uri, or with null when no Uri came back.
 * The id is cleared before answering, so a second result for the same pick finds no id and does
 * nothing.
 */
private fun fileChooserAnswerFromUri(
    browser: UserBrowser,
    filePickerId: MutableState<String?>,
    uri: Uri?,
) {
    val pickId = readFilePickerId(filePickerId)
    writeFilePickerId(filePickerId, null)
    if (pickId != null) {
        browser.answerFileChooser(pickId, uri?.let { listOf(it) })
    }
}
/**
 * Multi-select variant: the list goes through unchanged, so an empty selection is sent as an empty
 * list rather than as null.
 */
private fun fileChooserAnswerFromList(
    browser: UserBrowser,
    filePickerId: MutableState<String?>,
    uris: List<Uri>,
) {
    val pickId = readFilePickerId(filePickerId)
    writeFilePickerId(filePickerId, null)
    if (pickId != null) {
        browser.answerFileChooser(pickId, uris)
    }
}

private fun readMediaPermissionId(mediaPermissionId: MutableState<String?>): String? = mediaPermissionId.value
private fun writeMediaPermissionId(mediaPermissionId: MutableState<String?>, value: String?) { mediaPermissionId.value = value }
private fun readLocationPermissionId(locationPermissionId: MutableState<String?>): String? = locationPermissionId.value
private fun writeLocationPermissionId(locationPermissionId: MutableState<String?>, value: String?) { locationPermissionId.value = value }
/**
 * The page is granted only when the result map is non-empty and every entry is true. For example,
 * {RECORD_AUDIO=true, CAMERA=false} denies the whole request, and an empty map also denies it.
 */
private fun mediaGrantAnswer(
    browser: UserBrowser,
    mediaPermissionId: MutableState<String?>,
    grantedMap: Map<String, Boolean>,
) {
    val id = readMediaPermissionId(mediaPermissionId)
    // Clearing the id frees the prompt lock that mediaPermissionRequest and
    // locationPermissionRequest check before they launch a new prompt.
    writeMediaPermissionId(mediaPermissionId, null)
    if (id != null) browser.answerPagePermission(id, grantedMap.isNotEmpty() && grantedMap.values.all { it })
}
/**
 * Location is lenient: {FINE=false, COARSE=true} grants geolocation. An empty map gives false,
 * because any on an empty collection is false.
 */
private fun locationGrantAnswer(
    browser: UserBrowser,
    locationPermissionId: MutableState<String?>,
    grantedMap: Map<String, Boolean>,
) {
    val id = readLocationPermissionId(locationPermissionId)
    writeLocationPermissionId(locationPermissionId, null)
    if (id != null) browser.answerGeolocation(id, grantedMap.values.any { it })
}
private fun pageOf(page: State<BrowserPage>): BrowserPage = page.value
private fun dialogOf(dialog: State<PageDialog>): PageDialog = dialog.value
private fun noticeOf(notice: State<String?>): String? = notice.value
private fun filePickOf(filePick: State<FilePickRequest?>): FilePickRequest? = filePick.value
private fun pagePermissionOf(pagePermission: State<BrowserPermissionRequests.Pending<PermissionRequest>?>): BrowserPermissionRequests.Pending<PermissionRequest>? = pagePermission.value
private fun geoPermissionOf(geoPermission: State<BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>?>): BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>? = geoPermission.value
private fun registryOf(registry: State<List<SiteEntry>>): List<SiteEntry> = registry.value
private fun recentPagesOf(recentPages: State<List<RecentPage>>): List<RecentPage> = recentPages.value
private fun editsOf(edits: State<FavoriteEdits?>): FavoriteEdits? = edits.value
private fun bookmarksOf(bookmarks: State<List<PageBookmark>>): List<PageBookmark> = bookmarks.value
private fun looksOf(looks: State<Map<String, SiteLook>>): Map<String, SiteLook> = looks.value
private fun tabsOf(tabs: State<List<BrowserTab>>): List<BrowserTab> = tabs.value
private fun findOf(find: State<FindState?>): FindState? = find.value
private fun fullscreenOf(fullscreen: State<FullscreenVideo?>): FullscreenVideo? = fullscreen.value
private fun searchEnginesOf(searchEngines: State<SearchEngineChoices>): SearchEngineChoices = searchEngines.value
/**
 * The read/write pairs below get and set the open flag of each sheet or dialog, so handlers can
 * close a sheet before they act.
 */
private fun readMoreOpen(moreOpen: MutableState<Boolean>): Boolean = moreOpen.value
private fun writeMoreOpen(moreOpen: MutableState<Boolean>, value: Boolean) { moreOpen.value = value }
private fun readBookmarksOpen(bookmarksOpen: MutableState<Boolean>): Boolean = bookmarksOpen.value
private fun writeBookmarksOpen(bookmarksOpen: MutableState<Boolean>, value: Boolean) { bookmarksOpen.value = value }
private fun readDownloadsOpen(downloadsOpen: MutableState<Boolean>): Boolean = downloadsOpen.value
private fun writeDownloadsOpen(downloadsOpen: MutableState<Boolean>, value: Boolean) { downloadsOpen.value = value }
private fun readMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value
private fun writeMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) { menuOpen.value = value }
private fun readTabsOpen(tabsOpen: MutableState<Boolean>): Boolean = tabsOpen.value
private fun writeTabsOpen(tabsOpen: MutableState<Boolean>, value: Boolean) { tabsOpen.value = value }
private fun readHistoryOpen(historyOpen: MutableState<Boolean>): Boolean = historyOpen.value
private fun writeHistoryOpen(historyOpen: MutableState<Boolean>, value: Boolean) { historyOpen.value = value }
private fun readClearOpen(clearOpen: MutableState<Boolean>): Boolean = clearOpen.value
private fun writeClearOpen(clearOpen: MutableState<Boolean>, value: Boolean) { clearOpen.value = value }
/**
 * Passes the host, the current per-site look map and the face browserFace builds from
 * browser.looks to SiteLooks.faceOf, which decides the result.
 */
private fun faceForHost(browser: UserBrowser, looks: State<Map<String, SiteLook>>, host: String): SiteFace =
    browser.faceOf(host, looksOf(looks))
/**
 * Closes the bookmarks sheet before navigating. A non-null String returned by open is shown as a
 * toast.
 */
private fun bookmarkOpened(
    browser: UserBrowser,
    toast: (String) -> Unit,
    bookmarksOpen: MutableState<Boolean>,
    bookmark: PageBookmark,
) {
    writeBookmarksOpen(bookmarksOpen, false)
    browser.open(bookmark.url)?.let(toast)
}
// Only one system permission prompt at a time; a request that is no longer pending is ignored.
private fun mediaPermissionRequest(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<PermissionRequest>,
    askMediaPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaPermissionId: MutableState<String?>,
    locationPermissionId: MutableState<String?>,
    context: Context,
) {
    if (readMediaPermissionId(mediaPermissionId) != null || readLocationPermissionId(locationPermissionId) != null) return
    // Compares the id with the browser's current page permission, so a request that was answered
    // or replaced while this call waited is dropped.
    if (browser.pagePermission.value?.id != req.id) return
    // Only Android permissions not yet held are asked for. For example, an audio-and-video request
    // with RECORD_AUDIO already granted launches a prompt for CAMERA alone.
    val missing = mediaAndroidPermissions(req.value.resources).filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    // With nothing missing the page is granted at once and no id is stored. A request with neither
    // capture resource maps to no Android permissions, so it is always granted here.
    if (missing.isEmpty()) browser.answerPagePermission(req.id, true)
    else {
        // The id is written before launch so that mediaGrantAnswer can find it when the prompt
        // result arrives.
        writeMediaPermissionId(mediaPermissionId, req.id)
        askMediaPermissions.launch(missing.toTypedArray())
    }
}
/**
 * Denying sends false straight to the browser without touching the stored ids, because no system
 * prompt is involved.
 */
private fun denyPagePermission(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<PermissionRequest>,
) {
    browser.answerPagePermission(req.id, false)
}
/**
 * Uses the same lock as the media path, so a location request is ignored while either prompt is
 * open.
 */
private fun locationPermissionRequest(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>,
    askLocationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaPermissionId: MutableState<String?>,
    locationPermissionId: MutableState<String?>,
    context: Context,
) {
    if (readMediaPermissionId(mediaPermissionId) != null || readLocationPermissionId(locationPermissionId) != null) return
    // Drops a request whose id no longer matches the browser's current geolocation request.
    if (browser.geoPermission.value?.id != req.id) return
    val missing = LOCATION_PERMISSIONS.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    // When fine and coarse are both already held, geolocation is granted without a prompt.
    if (missing.isEmpty()) browser.answerGeolocation(req.id, true)
    else {
        // The stored id is what locationGrantAnswer later reads, clears and answers.
        writeLocationPermissionId(locationPermissionId, req.id)
        askLocationPermission.launch(missing.toTypedArray())
    }
}
/**
 * Answers the geolocation request with false directly; the stored prompt ids stay as they are.
 */
private fun denyGeolocation(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>,
) {
    browser.answerGeolocation(req.id, false)
}
/**
 * Closes the tabs sheet, then switches to the tab with the given id.
 */
private fun selectTabFromSheet(
    browser: UserBrowser,
    tabsOpen: MutableState<Boolean>,
    id: String,
) {
    writeTabsOpen(tabsOpen, false)
    browser.selectTab(id)
}
/**
 * Closes the tabs sheet before the browser creates a new tab.
 */
private fun newTabFromSheet(
    browser: UserBrowser,
    tabsOpen: MutableState<Boolean>,
) {
    writeTabsOpen(tabsOpen, false)
    browser.newTab()
}
/**
 * Same flow as bookmarkOpened, but for a history entry: the history sheet closes first, and any
 * String returned by open becomes a toast.
 */
private fun historyOpened(
    browser: UserBrowser,
    toast: (String) -> Unit,
    historyOpen: MutableState<Boolean>,
    r: RecentItem,
) {
    writeHistoryOpen(historyOpen, false)
    browser.open(r.url)?.let(toast)
}
/**
 * The three flags are passed straight to clearBrowsingData. After that call returns, the dialog
 * closes and the confirmation toast is shown.
 */
private fun clearDataConfirmed(
    browser: UserBrowser,
    toast: (String) -> Unit,
    clearOpen: MutableState<Boolean>,
    history: Boolean,
    siteData: Boolean,
    cache: Boolean,
) {
    browser.clearBrowsingData(history, siteData, cache)
    writeClearOpen(clearOpen, false)
    toast(tr(R.string.browser_data_cleared))
}
/**
 * Maps WebView capture resources to Android permissions: audio capture needs RECORD_AUDIO and
 * video capture needs CAMERA. Any other resource adds nothing, so the result may be empty.
 */
private fun mediaAndroidPermissions(resources: Array<String>): List<String> = buildList {
    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources) add(Manifest.permission.RECORD_AUDIO)
    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources) add(Manifest.permission.CAMERA)
}

/*
 * Shows a dialog that a web page asked for as a Compose dialog, and reports the user's choice
 * through a callback. A Context extension walks wrapper contexts to reach the hosting Activity.
 */

/** Dialog raised by a web page (alert, prompt, beforeunload, ...); [answer] gets (accepted, prompt text). */
@Composable
private fun PageDialogBox(d: PageDialog, answer: (Boolean, String?) -> Unit) {
    // Keyed on d, so each new dialog starts from its own default text, or an empty field when
    // there is none.
    val promptText = remember(d) { mutableStateOf(d.defaultText ?: "") }
    val isLeave = d.kind == "beforeunload"
    // Closing the dialog and pressing Cancel both report (false, null). An alert has no Cancel
    // button.
    val onDismiss = remember(answer) { { answer(false, null) } }
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(if (isLeave) tr(R.string.browser_leave_q) else tr(R.string.browser_page_says)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (d.message.isNotBlank()) Text(d.message)
                // A beforeunload dialog with a blank message gets fallback body text, so its body
                // is never empty.
                if (isLeave && d.message.isBlank()) Text(tr(R.string.browser_leave_body))
                // Only a prompt shows a field, and confirming sends its text. Other kinds confirm
                // with null.
                if (d.kind == "prompt") {
                    TextField(value = promptText.value, onValueChange = { promptText.value = it }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { answer(true, if (d.kind == "prompt") promptText.value else null) }) {
                Text(if (isLeave) tr(R.string.browser_leave_ok) else tr(R.string.dialog_ok))
            }
        },
        dismissButton = if (d.kind == "alert") null else {
            { TextButton(onClick = onDismiss) { Text(tr(R.string.dialog_cancel)) } }
        },
    )
}

fun Context.findActivity(): Activity? {
    var ctx = this
    // Follows baseContext through nested wrappers until it reaches an Activity. It returns null
    // once the chain reaches a context that is not a ContextWrapper.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
