/*
 * Makes the WebViews follow the app-wide network proxy (NetProxy.shared). WebView takes a proxy
 * only through androidx.webkit's ProxyController, and only where the WebView supports a proxy
 * override; a SOCKS proxy with a password cannot be handed to it. apply sets or clears the
 * override to match the current proxy URL, and currentMode tells what the WebViews now do.
 */
package com.pelberio.mika.cap.web

import android.content.Context
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.pelberio.mika.core.net.NetProxy
import java.net.URI
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object WebProxy {
    /** How the browser connects. */
    enum class Mode {
        /** No proxy is set; pages load directly. */
        Direct,
        /** Pages go through the app's proxy. */
        Proxied,
        /** A proxy is set but the WebView cannot use it, so pages load directly. */
        Unsupported,
    }

    @Volatile private var applied: Mode? = null

    /** What the browser does with the proxy now; works it out when apply has not run yet. */
    fun currentMode(): Mode = applied ?: modeFor(NetProxy.shared.url)

    /** Sets or clears the WebView proxy override to follow NetProxy.shared. */
    fun apply(context: Context) {
        val url = NetProxy.shared.url?.trim()?.takeIf { it.isNotEmpty() }
        val mode = modeFor(url)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) runBlocking {
            withContext(Dispatchers.Main) {
                suspendCancellableCoroutine { cont ->
                    val done = Runnable { if (cont.isActive) cont.resume(Unit) }
                    val controller = ProxyController.getInstance()
                    val executor = context.mainExecutor
                    if (mode == Mode.Proxied) {
                        controller.setProxyOverride(ProxyConfig.Builder().addProxyRule(rule(url!!)).build(), executor, done)
                    } else {
                        controller.clearProxyOverride(executor, done)
                    }
                }
            }
        }
        applied = mode
    }

    private fun modeFor(url: String?): Mode {
        if (url.isNullOrBlank()) return Mode.Direct
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return Mode.Unsupported
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return Mode.Unsupported
        val scheme = uri.scheme?.lowercase()
        if (uri.host == null || scheme !in setOf("http", "https", "socks", "socks5")) return Mode.Unsupported
        // WebView has no way to answer a SOCKS password challenge.
        if (scheme!!.startsWith("socks") && uri.rawUserInfo != null) return Mode.Unsupported
        return Mode.Proxied
    }

    /** The proxy rule WebView understands: scheme://host:port without credentials. */
    private fun rule(url: String): String {
        val uri = URI(url)
        val scheme = if (uri.scheme.lowercase() == "socks5") "socks" else uri.scheme.lowercase()
        val port = uri.port.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
        return "$scheme://${uri.host}$port"
    }
}
