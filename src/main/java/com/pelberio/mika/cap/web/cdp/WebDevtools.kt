/*
 * The Chrome DevTools side of Mika's WebViews. WebView serves DevTools on an abstract unix socket
 * named webview_devtools_remote_<pid> once content debugging is on. enable turns that on for
 * the app's WebViews, and sockets asks the phone helper's shell (which can see every socket)
 * which DevTools sockets are open, so a desktop debugger can be pointed at them.
 */
package com.pelberio.mika.cap.web.cdp

import android.webkit.WebView

/** 网页 DevTools 通道。 */
class WebDevtools(private val runShell: suspend (String) -> String) {
    /** Turns WebView content debugging on or off for every WebView of the app (main thread). */
    fun enable(on: Boolean) = WebView.setWebContentsDebuggingEnabled(on)

    /** The names of the WebView DevTools sockets open now, such as webview_devtools_remote_1234. */
    suspend fun sockets(): List<String> =
        runShell("cat /proc/net/unix").lineSequence()
            .mapNotNull { line -> line.trim().split(Regex("\\s+")).lastOrNull() }
            .filter { it.startsWith("@webview_devtools_remote") }
            .map { it.removePrefix("@") }
            .distinct()
            .toList()
}
