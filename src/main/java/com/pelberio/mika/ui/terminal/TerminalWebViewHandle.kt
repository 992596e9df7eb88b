/*
 * Wraps a terminal WebView with its JavaScript bridge: focus and copy call page functions, and
 * close shuts the bridge first, then destroys the view and ignores any failure.
 */
package com.pelberio.mika.ui.terminal

import android.webkit.WebView

/** A live terminal WebView plus commands to focus it and copy its contents. */
class TerminalWebViewHandle internal constructor(
    val view: WebView,
    private val bridge: TerminalBridge,
) {
    fun focus() {
        view.requestFocus()
        view.evaluateJavascript("mikaFocus()", null)
    }

    fun copyAll() {
        view.evaluateJavascript("mikaCopyAll()", null)
    }

    /** Types the clipboard's text into the terminal. */
    fun requestPaste() {
        bridge.paste()
        focus()
    }

    /** Called when the screen lets go of the view. */
    fun destroy() = close()

    internal fun close() {
        bridge.close()
        runCatching { view.destroy() }
    }
}
