package com.pelberio.mika.runs

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** A run's timeline and source open from its turn in the chat. */
@RunWith(RobolectricTestRunner::class)
class RunPagesTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    /** The outcome once the run ended: judged, or finished while the judge (which runs after the run) has not yet answered. */
    private fun ended() = rig.shows("Succeeded") || rig.shows("Finished")

    @Test
    fun finishedRunOpensItsTimelineAndSource() = ChatCompletionsStub().use { stub ->
        val activity = rig.sendInChat(rule, stub, "Capital of France? 来源：an atlas")
        rig.waitFor(20_000, "answer") { rule.has("exchange-source") }
        rule.onNodeWithTag("exchange-summary").performClick()
        rig.waitFor(what = "timeline") { rig.shows("Run log") && rig.shows("Capital of France? 来源：an atlas") && ended() }
        rig.tap("Details")
        rig.waitForText("Run ID")
        rig.back(activity)
        rule.onNodeWithTag("exchange-source").performClick()
        rig.waitFor(what = "source") { rig.shows("Evidence") && rig.shows("an atlas") }
    }

    @Test
    fun liveRunTimelineFollowsTheRunToItsEnd() = ChatCompletionsStub().use { stub ->
        rig.sendInChat(rule, stub, """Paint it. ask_user {"question":"Which color?","options":["Blue","Red"]}""")
        rig.waitFor(20_000, "question") { rule.has("exchange-input") }
        rule.onNodeWithTag("exchange-live").performClick()
        rig.waitFor(what = "live timeline") { rig.shows("Run log") && rig.shows("Running") }
        rig.app.chat.answer("Blue")
        // The page reads the live record again each second, and once more when the run has ended.
        rig.waitFor(20_000, "finished timeline") { rule.mainClock.advanceTimeBy(1_000); ended() }
        assertTrue(rig.shows("询问用户"))
    }
}
