/*
 * Tests asking about text selected on a web page, with ChatCompletionsStub answering as the model.
 * Robolectric's WebView loads nothing, so the test plays the engine's part: it reports the page
 * finished, opens a floating action mode to capture the menu, and answers the selection script
 * through the last evaluated-JavaScript callback. It then sends a question and waits for the
 * answer view.
 */
package com.pelberio.mika.browser

import android.content.Intent
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class BrowserAskTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** Text selected on the page is asked about from the selection menu; the run's answer, which quotes it, shows over the page. */
    @Test
    fun askAboutSelectedPageText() = ChatCompletionsStub().use { llm ->
        useStubModel(rig.app, llm)
        rig.pairedBefore()
        val activity = rig.openPage(rule, "https://example.org/birds")
        val web = activity.webView()
        // Without this call the page never counts as loaded.
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.org/birds")

        // The user selects text: the page's selection menu gains "Ask Mika"; the engine answers the selection script.
        var menu: Menu? = null
        // The callback only captures the menu it is given; the page's own code adds the ask item
        // to it.
        web.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, m: Menu) = true.also { menu = m }
            override fun onPrepareActionMode(mode: ActionMode, m: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }, ActionMode.TYPE_FLOATING)
        // Finds the item by its title; first throws if it is missing.
        val ask = (0 until menu!!.size()).map { menu!!.getItem(it) }.first { it.title == "Ask Mika" }
        menu!!.performIdentifierAction(ask.itemId, 0)
        // evaluateJavascript results arrive JSON-encoded, so the selection is passed as a quoted
        // string.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"Robins sing at dawn\"")
        rig.waitFor(what = "the quote") { rig.shows("Robins sing at dawn", substring = true) }

        rule.onNode(hasTestTag("page-ask-input")).performTextInput("When do they sing?")
        rig.tap("Send")
        // Waits longer here, because the answer has to come back through the stub model.
        rig.waitFor(30_000, "the answer") {
            rule.onAllNodes(hasTestTag("page-ask-talk")).fetchSemanticsNodes().isNotEmpty() &&
                rig.shows("Answer:", substring = true)
        }
        // The answer still shows the quote and the page's address.
        check(rig.shows("Robins sing at dawn", substring = true) && rig.shows("example.org/birds", substring = true))
    }

}
