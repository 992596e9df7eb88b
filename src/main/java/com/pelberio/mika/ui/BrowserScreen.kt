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
    ) { browser.onFilePicked(listOfNotNull(it), filePickerId) }
    // 多选版：<input multiple> 走它，照样一起喂回 UserBrowser 交还页面。
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { browser.onFilePicked(it, filePickerId) }

    // 网页要用摄像头、麦克风或定位时，先向 Android 要权限；结果喂回 UserBrowser。
    val mediaAskId = rememberSaveable { mutableStateOf<String?>(null) }
    // Location keeps its own pending id apart from media, and both ids are checked further down
    // before any permission dialog is shown.
    val locationAskId = rememberSaveable { mutableStateOf<String?>(null) }
    // RequestMultiplePermissions gives a map from each permission name to whether it was granted,
    // and that whole map goes to the browser with the pending id.
    val askMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { browser.onMediaPermission(it, mediaAskId) }
    val askLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { browser.onLocationPermission(it, locationAskId) }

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
            val mimes = p.chooserMimeTypes()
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
                if (mode == PageAskMode.Bar && p.loginFor == null) {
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
                        clipboard.setPrimaryClip(ClipData.newPlainText(p.title.ifBlank { p.url }, p.url))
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
            req.value.resources.mediaPermissionText(),
            { browser.allowMedia(req, askMedia, mediaAskId, locationAskId, ctx) },
            { browser.denyMedia(req) },
        )
    }
    // 定位：照样征得了系统允许才递交；媒体问询框在时先不问。
    geoPermission?.takeIf { !mediaAsking && pagePermission == null }?.let { req ->
        WebPermissionDialog(
            req.origin,
            tr(R.string.browser_permission_location),
            { browser.allowGeo(req, askLocation, mediaAskId, locationAskId, ctx) },
            { browser.denyGeo(req) },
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
            { cache, history, cookies ->
                clearOpen = false
                browser.clearData(cache, history, cookies, toast)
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
