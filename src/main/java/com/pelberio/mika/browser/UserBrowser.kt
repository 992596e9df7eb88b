/*
 * The user's own browser, one per process: its tabs (each a WebTab), the page on screen, and the
 * stores behind the start page (favourites, bookmarks, history, site looks, search engines). It
 * answers what pages ask of the user (dialogs, file pickers, camera, microphone and location,
 * fullscreen video, downloads), finds in page, switches to the desktop site and clears browsing
 * data. The screen hosts the tab on screen: newHost/openHost/closeHost bracket a screen's life and
 * setContainer hands over the view the page goes in. A page the user asks Mika about is lent to
 * that conversation (loans), so the run works the page the user sees. Every call comes from the
 * main thread. Open calls return null on success or a message to show.
 */
package com.pelberio.mika.browser

import android.app.DownloadManager
import android.content.Context
import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.SiteRegistry
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.i18n.tr
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive

/** 内置浏览器。 */
@OptIn(ExperimentalCoroutinesApi::class)
class UserBrowser private constructor(private val app: Context) {
    /** A screen that shows the browser; the page goes into its container. */
    class Host internal constructor(val context: Context) {
        internal var container: ViewGroup? = null
    }

    /** A file a page downloads, handed to the system's download manager. */
    data class Download(val id: Long, val name: String, val url: String)

    /** What the browser knows of a tab besides the page itself. */
    private data class Meta(val desktop: Boolean = false, val loginFor: String? = null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val dir = File(app.filesDir, "browser")

    val sites: SiteRegistry = WebSites.registry(app)
    val recent = RecentPages(dir)
    val favorites = BrowserFavorites(dir)
    val bookmarks = PageBookmarks(dir)
    val looks = SiteLooks(dir)
    val searchEngine = SearchEngines(dir)
    val loans = PageLoans<WebTab>()

    private val _tabs = MutableStateFlow<List<WebTab>>(emptyList())
    private val active = MutableStateFlow<WebTab?>(null)
    private val metas = MutableStateFlow<Map<String, Meta>>(emptyMap())
    private var lastActive: WebTab? = null
    private var host: Host? = null

    val page: StateFlow<BrowserPage?> = combine(
        active.flatMapLatest { t -> t?.state ?: flowOf(null) }, metas,
    ) { s, m ->
        val t = active.value
        if (s == null || t == null) null else {
            val meta = m[t.id] ?: Meta()
            BrowserPage(s.url, s.title, s.loading, s.progress, s.canGoBack, s.canGoForward, meta.desktop, meta.loginFor)
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    val tabs: StateFlow<List<BrowserTab>> = _tabs.flatMapLatest { list ->
        if (list.isEmpty()) flowOf(emptyList())
        else combine(list.map { it.state }) { states ->
            list.mapIndexed { i, t -> BrowserTab(t.id, states[i].title, states[i].url, states[i].host, false) }
        }
    }.combine(active) { list, a -> list.map { it.copy(active = it.id == a?.id) } }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    val dialog: StateFlow<PageDialog?> = active.flatMapLatest { t -> t?.dialog ?: flowOf(null) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _filePick = MutableStateFlow<FilePickRequest?>(null)
    val filePick: StateFlow<FilePickRequest?> = _filePick.asStateFlow()

    private val media = BrowserPermissionRequests<PermissionRequest> { it.value.deny() }
    val pagePermission: StateFlow<BrowserPermissionRequests.Pending<PermissionRequest>?> = media.pending

    private val geo = BrowserPermissionRequests<GeolocationPermissions.Callback> { it.value.invoke(it.origin, false, false) }
    val geoPermission: StateFlow<BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>?> = geo.pending

    private val _find = MutableStateFlow(FindState())
    val find: StateFlow<FindState> = _find.asStateFlow()

    private val _fullscreen = MutableStateFlow<FullscreenVideo?>(null)
    val fullscreen: StateFlow<FullscreenVideo?> = _fullscreen.asStateFlow()

    private val _downloads = MutableStateFlow<List<Download>>(emptyList())
    val downloads: StateFlow<List<Download>> = _downloads.asStateFlow()

    private val events = object : WebTab.Events {
        override fun onLoaded(tab: WebTab, url: String, title: String) {
            if (!WebUrlPolicy.allowed(url) || url == "about:blank") return
            recent.add(url, title)
            WebUrlPolicy.host(url)?.let { h -> looks.learn(h, runCatching { Uri.parse(url).path }.getOrNull().orEmpty(), title) }
        }

        override fun onFileChooser(tab: WebTab, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
            _filePick.value?.callback?.onReceiveValue(null)
            _filePick.value = FilePickRequest(UUID.randomUUID().toString(), params, callback)
            return true
        }

        override fun onPermission(tab: WebTab, request: PermissionRequest) =
            media.ask(request.origin.toString(), request)

        override fun onGeolocation(tab: WebTab, origin: String, callback: GeolocationPermissions.Callback) =
            geo.ask(origin, callback)

        override fun onFullscreen(tab: WebTab, view: View?, exit: WebChromeClient.CustomViewCallback?) {
            _fullscreen.value = view?.let { FullscreenVideo(it, exit) }
        }

        override fun onDownload(tab: WebTab, url: String, userAgent: String, disposition: String, mime: String) {
            val name = URLUtil.guessFileName(url, disposition, mime)
            val id = runCatching {
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mime)
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
                app.getSystemService(DownloadManager::class.java)!!.enqueue(request)
            }.getOrNull()
            if (id == null) _notice.value = tr(R.string.op_failed)
            else _downloads.value = listOf(Download(id, name, url)) + _downloads.value
        }
    }

    // ---- Opening pages ----

    /** Opens what the user typed: an address, or else a search with the selected engine. */
    fun submit(input: String): String? {
        val t = input.trim()
        if (t.isEmpty()) return null
        return open(WebUrlPolicy.urlOf(t) ?: searchEngine.choices.value.selected.urlFor(t))
    }

    /** Opens [url] in the tab on screen, or in a new tab when none is. */
    fun open(url: String): String? = openIn(active.value ?: newWebTab(), url, null)

    fun openInNewTab(url: String, show: Boolean): String? {
        if (!WebUrlPolicy.allowed(url)) return tr(R.string.no_app_for_link)
        val tab = newWebTab(select = show)
        return openIn(tab, url, null, show)
    }

    /** Opens a favourite's front page; a site without a login opens with the login banner. */
    fun openFavorite(site: FavoriteSite): String? =
        openIn(active.value ?: newWebTab(), "https://${site.host}", site.host.takeIf { !site.loggedIn })

    private fun openIn(tab: WebTab, url: String, loginFor: String?, select: Boolean = true): String? {
        if (!tab.load(url)) {
            if (tab.url.isEmpty()) closeTab(tab.id)
            return tr(R.string.no_app_for_link)
        }
        setMeta(tab) { it.copy(loginFor = loginFor) }
        if (select) show(tab)
        return null
    }

    /** The user says they logged in on the login page: the site counts as logged in. */
    fun finishLogin() {
        val tab = active.value ?: return
        val h = metas.value[tab.id]?.loginFor ?: return
        sites.add(h)
        setMeta(tab) { it.copy(loginFor = null) }
    }

    fun reload() { active.value?.webView?.reload() }
    fun stopLoading() { active.value?.webView?.stopLoading() }
    fun goBack() { active.value?.webView?.takeIf { it.canGoBack() }?.goBack() }
    fun goForward() { active.value?.webView?.takeIf { it.canGoForward() }?.goForward() }

    /** Shows the start page; the tabs stay open. */
    fun goHome() = show(null)

    /** Closes the tab on screen and shows the start page. */
    fun closePage() { active.value?.let { closeTab(it.id) } }

    /** Back: leaves fullscreen or find, goes back in the page, closes a page with no history, or returns to the last tab from the start page. */
    fun systemBack() {
        val tab = active.value
        when {
            _fullscreen.value != null -> exitFullscreen()
            tab == null -> lastActive?.takeIf { it in _tabs.value }?.let(::show) ?: _tabs.value.lastOrNull()?.let(::show)
            tab.webView.canGoBack() -> tab.webView.goBack()
            else -> closeTab(tab.id)
        }
    }

    fun setDesktop(desktop: Boolean) {
        val tab = active.value ?: return
        setMeta(tab) { it.copy(desktop = desktop) }
        tab.setDesktop(desktop)
    }

    // ---- Tabs ----

    fun newTab() {
        show(null)
        lastActive = null
    }

    fun selectTab(id: String) { _tabs.value.firstOrNull { it.id == id }?.let(::show) }

    fun closeTab(id: String) {
        val tab = _tabs.value.firstOrNull { it.id == id } ?: return
        _tabs.value = _tabs.value - tab
        metas.value = metas.value - id
        loans.recall(tab)
        if (active.value === tab) show(null)
        if (lastActive === tab) lastActive = null
        tab.destroy()
    }

    private fun newWebTab(select: Boolean = true): WebTab {
        val tab = WebTab(MutableContextWrapper(host?.context ?: app))
        tab.events = events
        tab.webView.setFindListener { ordinal, matches, _ ->
            if (active.value === tab) _find.value = _find.value.copy(matches = matches, index = if (matches == 0) 0 else ordinal + 1)
        }
        _tabs.value = _tabs.value + tab
        if (select) show(tab)
        return tab
    }

    private fun show(tab: WebTab?) {
        val old = active.value
        if (old === tab) return
        if (_find.value.active) stopFind()
        old?.webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (old != null) lastActive = old
        active.value = tab
        attach()
    }

    private fun setMeta(tab: WebTab, change: (Meta) -> Meta) {
        metas.value = metas.value + (tab.id to change(metas.value[tab.id] ?: Meta()))
    }

    // ---- Hosting ----

    fun newHost(context: Context): Host = Host(context)

    fun openHost(place: Host) {
        host = place
        attach()
    }

    /** The screen came to the foreground again: the page runs again. */
    fun hostStarted(place: Host) {
        if (host === place) active.value?.webView?.onResume()
    }

    /** The screen [place] goes away; unless it is only being recreated, the page pauses. */
    fun closeHost(place: Host, changingConfigurations: Boolean) {
        if (host !== place) return
        setContainer(place, null)
        host = null
        for (t in _tabs.value) (t.webView.context as? MutableContextWrapper)?.baseContext = app
        if (!changingConfigurations) active.value?.webView?.onPause()
    }

    /** The view [place] shows the page in, or null when it is gone. */
    fun setContainer(place: Host, container: ViewGroup?) {
        place.container?.let { c -> active.value?.webView?.takeIf { it.parent === c }?.let(c::removeView) }
        place.container = container
        if (host === place) attach()
    }

    private fun attach() {
        val place = host ?: return
        val c = place.container ?: return
        val view = active.value?.webView ?: return
        if (view.parent === c) return
        (view.parent as? ViewGroup)?.removeView(view)
        (view.context as? MutableContextWrapper)?.baseContext = place.context
        c.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    // ---- Find in page ----

    fun startFind() { _find.value = FindState(active = true) }

    fun find(query: String) {
        val view = active.value?.webView ?: return
        _find.value = _find.value.copy(query = query, matches = 0, index = 0)
        if (query.isBlank()) view.clearMatches() else view.findAllAsync(query)
    }

    fun findNext(forward: Boolean) {
        if (_find.value.query.isNotBlank()) active.value?.webView?.findNext(forward)
    }

    fun stopFind() {
        active.value?.webView?.clearMatches()
        _find.value = FindState()
    }

    /** Hands the page's selected text (null when nothing is selected) to [done]. */
    fun readSelection(done: (String?) -> Unit) {
        val view = active.value?.webView ?: return done(null)
        view.evaluateJavascript("(window.getSelection()||'').toString()") { r ->
            val text = runCatching { Json.parseToJsonElement(r).jsonPrimitive.content }.getOrNull()
            done(text?.trim()?.takeIf { it.isNotEmpty() })
        }
    }

    // ---- What pages ask ----

    fun noticeShown() { _notice.value = null }

    fun answerDialog(ok: Boolean, text: String?) { active.value?.answerDialog(ok, text) }

    fun exitFullscreen() {
        val fs = _fullscreen.value ?: return
        _fullscreen.value = null
        fs.exit?.onCustomViewHidden()
    }

    /** Gives the files the user picked (null when they cancelled) to file chooser [id]. */
    fun answerFileChooser(id: String, uris: List<Uri>?) {
        val pick = _filePick.value?.takeIf { it.id == id } ?: return
        _filePick.value = null
        pick.callback.onReceiveValue(uris?.toTypedArray())
    }

    fun answerPagePermission(id: String, granted: Boolean) {
        val p = media.take(id) ?: return
        if (granted) p.value.grant(p.value.resources) else p.value.deny()
    }

    fun answerGeolocation(id: String, granted: Boolean) {
        val p = geo.take(id) ?: return
        p.value.invoke(p.origin, granted, false)
    }

    /** Clears the history, the sites' cookies and storage (which logs Mika out of them) and the cache, as chosen. */
    fun clearBrowsingData(history: Boolean, siteData: Boolean, cache: Boolean) {
        if (history) {
            recent.clear()
            _tabs.value.forEach { it.webView.clearHistory() }
        }
        if (siteData) WebSites.logoutAll(app)
        if (cache) {
            val view = _tabs.value.firstOrNull()?.webView
            if (view != null) view.clearCache(true)
            else android.webkit.WebView(app).apply { clearCache(true); destroy() }
        }
    }

    // ---- Loans ----

    /** Lends the tab on screen to [conversationId]; false when no page is open. */
    fun lendPage(conversationId: String): Boolean {
        val tab = active.value ?: return false
        loans.lend(conversationId, tab)
        return true
    }

    /** The page lent to [conversationId], claimed for run [runKey]. */
    fun claim(conversationId: String, runKey: String): PageLoans.Loan<WebTab>? = loans.claim(conversationId, runKey)

    fun faceOf(host: String, looks: Map<String, SiteLook>): SiteFace = SiteLooks.faceOf(host, looks)

    companion object {
        @Volatile private var instance: UserBrowser? = null

        fun of(context: Context): UserBrowser = instance ?: synchronized(this) {
            instance ?: UserBrowser(context.applicationContext).also { instance = it }
        }

        /** The browser if it was made already. */
        fun existing(): UserBrowser? = instance
    }
}
