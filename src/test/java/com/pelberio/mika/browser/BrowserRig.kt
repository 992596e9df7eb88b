/*
 * Test helpers for browser tests. openPage starts the app on a conversation, goes through the chat
 * drawer to the browser's start page, types a URL and returns the activity controller once the
 * browser toolbar appears. webView then searches that activity's view tree for the page's WebView.
 * webView needs a started activity, so call openPage first.
 */
package com.pelberio.mika.browser

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.robolectric.android.controller.ActivityController

/** Starts the app, opens the browser from the chat drawer and loads [url] from its start page. */
fun StartRig.openPage(rule: ComposeTestRule, url: String): ActivityController<MainActivity> {
    // The drawer is reached from the conversation this intent opens, and the next line waits for
    // its button before tapping it.
    val activity = start(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, "personal-main"))
    waitForText("打开侧栏"); tap("打开侧栏"); tap("Browser")
    waitForText("Search or type an address")
    rule.onNode(hasTestTag("browser-start-input")).performTextInput(url)
    rule.onNode(hasTestTag("browser-start-input")).performImeAction()
    // Polls until at least one node tagged browser-toolbar exists, which is how this helper tells
    // that a page, not the start page, is showing.
    waitFor(what = "the page") { rule.onAllNodes(hasTestTag("browser-toolbar")).fetchSemanticsNodes().isNotEmpty() }
    return activity
}

/** The page's WebView in the activity's window. */
fun ActivityController<MainActivity>.webView(): WebView = webViewIn(get().window.decorView)!!

/**
 * Depth-first search. A WebView is returned as soon as it is found. A ViewGroup has its children
 * searched in order, and the first hit wins. Any other view yields null, which webView's !! turns
 * into a NullPointerException.
 */
private fun webViewIn(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }
