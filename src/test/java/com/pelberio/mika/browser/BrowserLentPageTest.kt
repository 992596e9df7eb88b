package com.pelberio.mika.browser

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class BrowserLentPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** A question that makes the agent work the page: the run claims the tab on screen the question lent it, and its answer shows over the page. */
    @Test
    fun theRunClaimsTheLentPage() = ChatCompletionsStub().use { llm ->
        useStubModel(rig.app, llm)
        rig.pairedBefore()
        rig.openPage(rule, "https://example.org/birds")
        rig.tap("Ask Mika")
        rule.onNode(hasTestTag("page-ask-input")).performTextInput("""web_screenshot {"savePath":"/workspace/page.png"}""")
        rig.tap("Send")
        rig.waitFor(30_000, "the answer") { rig.shows("Done:", substring = true) }
        // The run that answered holds the page the user lent: another run cannot claim it.
        val id = ConversationStore.shared(rig.app).list().single().id
        assertEquals(null, UserBrowser.of(rig.app).claim(id, "another-run"))
    }
}
