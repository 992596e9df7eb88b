/*
 * Puts a web page in the user's hands. For a run, showReason shows the run's page together with
 * why the agent needs the user (typically to log in); the user's taps on it are counted by the
 * stack's hub, and returnAfterLogin takes the page back, records the site's login when the user
 * says they are done, and reports how much they did. From the memory screen, showLogin opens a
 * site's page on its own so the user can log in again. shown is the page the handover screen
 * displays; while a login opened by showLogin is showing, loginOpen is true and no run may hand
 * over its page; awaitLogin waits for that login to end. end takes a page off the screen.
 */
package com.pelberio.mika.cap.web

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import com.pelberio.mika.takeover.HandoverActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

object WebHandover {
    /** A page on the handover screen: why it is there, and the host when it is a login of its own. */
    class Shown(val webView: WebView, val reason: String?, val loginHost: String?, internal val ownTab: WebTab?)

    /** Counts the user's taps on a handed-over page, and which takeover it serves. */
    class Hub {
        @Volatile var key: Int? = null
        @Volatile var inputs: Int = 0
    }

    private val _shown = MutableStateFlow<Shown?>(null)
    val shown: StateFlow<Shown?> = _shown.asStateFlow()

    /** True while a login opened by showLogin is on screen. */
    val loginOpen: Boolean get() = _shown.value?.loginHost != null

    /** Shows [stack]'s page to the user with [displayed] (or [reason]) saying why. Main thread. */
    @SuppressLint("ClickableViewAccessibility")
    fun showReason(stack: WebStack, reason: String, displayed: String?) {
        val view = stack.webView ?: return
        stack.handedOver = true
        stack.hub.inputs = 0
        view.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP) stack.hub.inputs++
            false
        }
        _shown.value = Shown(view, displayed ?: reason, null, null)
    }

    /** Opens a page of [host] on its own, for the user to log in there. Main thread. */
    fun showLogin(context: Context, host: String) {
        _shown.value?.let { end(it.webView) }
        val tab = WebTab(context)
        tab.load("https://$host")
        _shown.value = Shown(tab.webView, null, host, tab)
    }

    /** Waits, for takeover [key], until no login of its own is on screen. */
    suspend fun awaitLogin(hub: Hub, key: Int) {
        hub.key = key
        _shown.first { it?.loginHost == null }
    }

    /** Takes [webView] off the handover screen; a login's own page is freed with it. Main thread. */
    fun end(webView: WebView?) {
        val s = _shown.value ?: return
        if (s.webView !== webView) return
        _shown.value = null
        s.webView.setOnTouchListener(null)
        s.loginHost?.let { host -> (s.webView.context.applicationContext as WebOwner).webSites.add(host) }
        s.ownTab?.destroy()
    }

    /** Takes [stack]'s page back; when [loggedIn], its site counts as logged in. Main thread. */
    fun returnAfterLogin(stack: WebStack, loggedIn: Boolean): HandoverActivity? {
        val view = stack.webView
        end(view)
        stack.handedOver = false
        val tab = stack.tab ?: return null
        if (loggedIn) tab.host?.let { (view!!.context.applicationContext as WebOwner).webSites.add(it) }
        return HandoverActivity(stack.hub.inputs, tab.title.ifBlank { tab.url }.ifBlank { null })
    }
}
