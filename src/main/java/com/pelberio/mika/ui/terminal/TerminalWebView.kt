/*
 * Builds the terminal WebView for one session. It serves the bundled terminal page from app assets
 * through WebViewAssetLoader on its default domain and turns off file access, content access,
 * zoom, extra windows and navigation. It exposes a TerminalBridge to page script as "Bridge", then
 * returns the view and bridge together in a handle.
 */
package com.pelberio.mika.ui.terminal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.pelberio.mika.terminal.TerminalSession

private const val TERMINAL_URL =
    "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/assets/terminal/index.html"

@SuppressLint("SetJavaScriptEnabled")
fun createTerminalWebView(context: Context, session: TerminalSession): TerminalWebViewHandle {
    val assetLoader =
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()

    val webView =
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.mediaPlaybackRequiresUserGesture = true
            settings.textZoom = 100
            settings.loadsImagesAutomatically = false

            setBackgroundColor(Color.rgb(0x10, 0x12, 0x10))
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER

            isFocusable = true
            isFocusableInTouchMode = true

            webViewClient =
                object : WebViewClient() {
                    // Only URLs under /assets/ on the loader's domain get a response from app
                    // assets; for any other URL the loader gives null and the WebView loads it in
                    // the usual way.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

                    // Returning true cancels every navigation, so the page can never leave the
                    // bundled terminal.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean = true
                }

            // Take focus when the user touches the terminal and focus the page's input.
            setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    v.requestFocus()
                    // post runs the script after this touch event is handled, so the page's input
                    // is focused once the view holds focus.
                    post { evaluateJavascript("mikaFocus()", null) }
                }
                // Returning false leaves the event unconsumed, so the WebView still handles the
                // touch itself.
                false
            }
        }

    val bridge = TerminalBridge(context, webView, session)
    // The bridge is registered before loadUrl, so the page's script can reach it from the first
    // load.
    webView.addJavascriptInterface(bridge, "Bridge")
    webView.loadUrl(TERMINAL_URL)
    return TerminalWebViewHandle(webView, bridge)
}
