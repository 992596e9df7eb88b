/*
 * Tests a run on a page the user lent. StartRig opens the page, and the typed request is a chain
 * of web tool calls for ChatCompletionsStub to carry out. The test answers every script the app
 * evaluates in the WebView. Each poll inside waitFor reads the newest script and callback from the
 * WebView shadow and replies to that callback once. Three local variables hold the page state that
 * later observations report.
 */
package com.pelberio.mika.web

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.browser.openPage
import com.pelberio.mika.browser.webView
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class WebToolsTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** A run on the page the user lent reads it with web_observe, types into, taps and picks an option by refs from it, and reads the changed page into its answer. */
    @Test
    fun aRunReadsThePageAndActsOnRefsFromIt() = ChatCompletionsStub().use { llm ->
        useStubModel(rig.app, llm)
        rig.pairedBefore()
        val activity = rig.openPage(rule, "https://example.org/langs")
        val web = activity.webView()
        // Reports the page as loaded by calling the WebView client directly.
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.org/langs")
        rig.tap("Ask Mika")
        rule.onNode(hasTestTag("page-ask-input")).performTextInput(
            """web_observe {} then web_type_text {"ref":"@e1","text":"borrow checker"} then web_tap {"ref":"@e3"} """ +
                """then web_interact {"action":"select","ref":"@e2","option":"Rust"} then web_observe {}""",
        )
        rig.tap("Send")
        // The page as the engine answers the app's scripts: a search field, a language drop-down and a Find button.
        var picked: String? = null
        var typed: String? = null
        var found = false
        // The callback last answered, so each script gets one reply even though the shadow keeps
        // returning it on later polls.
        var answered: ValueCallback<String>? = null
        rig.waitFor(30_000, "the answer") {
            val shadow = shadowOf(web)
            val js = shadow.lastEvaluatedJavascript
            val cb = shadow.lastEvaluatedJavascriptCallback
            if (js != null && cb != null && cb !== answered) {
                answered = cb
                // The first matching marker wins. Example: once typed is "borrow checker", picked
                // is "Rust" and found is true, an observe script gets @e1 "borrow checker", @e2
                // "Rust", @e3 "Find" and @e4 "Results for borrow checker". A click counts only if
                // it names @e3 after typing. Any other script gets "false".
                cb.onReceiveValue(when {
                    "out.push" in js -> """[{"ref":"@e1","name":"${typed ?: "Search"}"},{"ref":"@e2","name":"${picked ?: "Go"}"},{"ref":"@e3","name":"Find"}""" +
                        (if (found) """,{"ref":"@e4","name":"Results for $typed"}]""" else "]")
                    "not_a_select" in js -> "\"ok\"".also { if ("\"@e2\"" in js && "\"Rust\"" in js) picked = "Rust" }
                    "not_editable" in js -> "\"ok\"".also { if ("\"@e1\"" in js && "\"borrow checker\"" in js) typed = "borrow checker" }
                    "click()" in js -> "\"ok\"".also { found = "\"@e3\"" in js && typed != null }
                    else -> "false"
                })
            }
            // The wait ends once text containing "Done:" is on screen.
            rig.shows("Done:", substring = true)
        }
        // Passes only if the option was picked and the final observation, with the typed text and
        // the results row, reached the screen.
        assertTrue(picked == "Rust" && rig.shows("@e1 borrow checker", substring = true) && rig.shows("@e4 Results for borrow checker", substring = true))
    }

}
