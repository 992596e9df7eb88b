/*
 * One web page in its own WebView, as the browser and the agent use it. It keeps the page's URL,
 * title, loading state and history flags in a flow that any thread may read, holds the page's
 * open JavaScript dialog until someone answers it, and refuses to load URLs outside WebUrlPolicy.
 * What only the user's browser cares about (file choosers, permission prompts, fullscreen video,
 * downloads, finished loads) is passed on to the optional [events] listener. All WebView calls
 * must happen on the main thread.
 */
package com.pelberio.mika.cap.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.PageDialog
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 一个网页标签。 */
@SuppressLint("SetJavaScriptEnabled")
class WebTab(context: Context, val id: String = UUID.randomUUID().toString()) {
    /** What a tab shows right now. */
    data class State(
        val url: String = "",
        val title: String = "",
        val loading: Boolean = false,
        val progress: Int = 0,
        val canGoBack: Boolean = false,
        val canGoForward: Boolean = false,
    ) {
        val host: String? get() = WebUrlPolicy.host(url)
    }

    /** What the user's browser hears from the page. */
    interface Events {
        fun onLoaded(tab: WebTab, url: String, title: String) {}
        fun onFileChooser(tab: WebTab, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean = false
        fun onPermission(tab: WebTab, request: PermissionRequest) { request.deny() }
        fun onGeolocation(tab: WebTab, origin: String, callback: GeolocationPermissions.Callback) { callback.invoke(origin, false, false) }
        fun onFullscreen(tab: WebTab, view: View?, exit: WebChromeClient.CustomViewCallback?) {}
        fun onDownload(tab: WebTab, url: String, userAgent: String, disposition: String, mime: String) {}
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private class Pending(val dialog: PageDialog, val result: JsResult)
    private val _dialog = MutableStateFlow<Pending?>(null)
    private val dialogShown = MutableStateFlow<PageDialog?>(null)

    /** The page's open dialog, or null. */
    val dialog: StateFlow<PageDialog?> = dialogShown.asStateFlow()

    var events: Events? = null

    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setSupportMultipleWindows(false)
        webViewClient = Client()
        webChromeClient = Chrome()
        setDownloadListener { url, ua, disposition, mime, _ -> events?.onDownload(this@WebTab, url, ua, disposition, mime) }
    }

    val url: String get() = _state.value.url
    val title: String get() = _state.value.title
    val host: String? get() = _state.value.host

    /** Loads [url] when WebUrlPolicy allows it; false otherwise. */
    fun load(url: String): Boolean {
        if (!WebUrlPolicy.allowed(url)) return false
        _state.value = _state.value.copy(url = url, loading = true)
        webView.loadUrl(url)
        return true
    }

    /** Accepts or dismisses the open dialog; false when there is none. */
    fun answerDialog(accept: Boolean, text: String?): Boolean {
        val p = _dialog.value ?: return false
        _dialog.value = null
        dialogShown.value = null
        val r = p.result
        if (!accept) r.cancel()
        else if (r is JsPromptResult) r.confirm(text ?: p.dialog.defaultText ?: "")
        else r.confirm()
        return true
    }

    /** Sets the desktop user agent (or the default one) and reloads. */
    fun setDesktop(desktop: Boolean) {
        val s = webView.settings
        s.userAgentString = if (desktop) DESKTOP_UA else null
        s.useWideViewPort = true
        s.loadWithOverviewMode = desktop || s.loadWithOverviewMode
        webView.reload()
    }

    val desktop: Boolean get() = webView.settings.userAgentString == DESKTOP_UA

    /** Stops the page and frees the WebView; the tab is unusable afterwards. */
    fun destroy() {
        _dialog.value?.result?.cancel()
        _dialog.value = null
        dialogShown.value = null
        (webView.parent as? android.view.ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.destroy()
    }

    private fun refresh(view: WebView, loading: Boolean? = null) {
        _state.value = _state.value.copy(
            url = view.url ?: _state.value.url,
            title = view.title.orEmpty(),
            loading = loading ?: _state.value.loading,
            progress = view.progress,
            canGoBack = view.canGoBack(),
            canGoForward = view.canGoForward(),
        )
    }

    private fun hold(kind: String, message: String?, default: String?, result: JsResult): Boolean {
        // A new dialog replaces an unanswered one, which counts as dismissed.
        _dialog.value?.result?.cancel()
        val d = PageDialog(kind, message.orEmpty(), default)
        _dialog.value = Pending(d, result)
        dialogShown.value = d
        return true
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            !WebUrlPolicy.allowed(request.url.toString())

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = refresh(view, true)

        override fun onPageFinished(view: WebView, url: String?) {
            refresh(view, false)
            events?.onLoaded(this@WebTab, view.url ?: url.orEmpty(), view.title.orEmpty())
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) = refresh(view)
    }

    private inner class Chrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) = refresh(view)
        override fun onReceivedTitle(view: WebView, title: String?) = refresh(view)
        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult) =
            hold("alert", message, null, result)
        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult) =
            hold("confirm", message, null, result)
        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult) =
            hold("prompt", message, defaultValue, result)
        override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult) =
            hold("beforeunload", message, null, result)
        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean =
            events?.onFileChooser(this@WebTab, callback, params) ?: false
        override fun onPermissionRequest(request: PermissionRequest) {
            events?.onPermission(this@WebTab, request) ?: request.deny()
        }
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            events?.onGeolocation(this@WebTab, origin, callback) ?: callback.invoke(origin, false, false)
        }
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            events?.onFullscreen(this@WebTab, view, callback) ?: callback.onCustomViewHidden()
        }
        override fun onHideCustomView() {
            events?.onFullscreen(this@WebTab, null, null)
        }
    }

    companion object {
        const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
    }
}
