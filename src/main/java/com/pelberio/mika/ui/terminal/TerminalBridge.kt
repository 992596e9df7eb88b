/*
 * The JavaScript side door of the terminal WebView, exposed to the page as "Bridge". The page
 * calls ready once its terminal is drawn; from then on the session's output (recent chunks
 * replayed first) is handed to the page's mikaWrite as base64. Typed keys come back through input,
 * size changes through resize, and mikaCopyAll hands the screen text to copy. Paste reads the
 * clipboard and types it into the shell. close stops the output forwarding.
 */
package com.pelberio.mika.ui.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelberio.mika.terminal.TerminalSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class TerminalBridge(
    context: Context,
    private val webView: WebView,
    private val session: TerminalSession,
) {
    private val clipboard = context.getSystemService(ClipboardManager::class.java)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var forwarding: Job? = null

    /** The page is ready: start (or restart, after a reload) handing it the shell's output. */
    @JavascriptInterface
    fun ready() {
        scope.launch {
            forwarding?.cancel()
            forwarding = scope.launch {
                session.output.collect { chunk ->
                    val data = Base64.encodeToString(chunk, Base64.NO_WRAP)
                    webView.evaluateJavascript("mikaWrite('$data')", null)
                }
            }
        }
    }

    /** Keys typed in the page, as the terminal encodes them. */
    @JavascriptInterface
    fun input(data: String) {
        runCatching { session.writeBytes(data.toByteArray(Charsets.UTF_8)) }
    }

    /** The page's grid changed size. */
    @JavascriptInterface
    fun resize(cols: Int, rows: Int) {
        if (cols > 0 && rows > 0) runCatching { session.resize(cols, rows) }
    }

    /** The text the page selected or, from mikaCopyAll, its whole screen. */
    @JavascriptInterface
    fun copy(text: String) {
        clipboard?.setPrimaryClip(ClipData.newPlainText("terminal", text))
    }

    /** Types the clipboard's text into the shell. */
    fun paste() {
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(webView.context)?.toString()
        if (!text.isNullOrEmpty()) input(text)
    }

    fun close() {
        scope.cancel()
    }
}
