package com.pelberio.mika.calls

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.Rig
import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** An outgoing AI call asked for by a task run or from the calls page, on a phone with no shell helper. */
@RunWith(RobolectricTestRunner::class)
class CallTaskTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    private fun enableCalls() = app.calls.settings.save(app.calls.settings.state.value.copy(enabled = true))

    /** The model calls phone_call_dial; the user confirms the number and goal; the runtime answers. */
    @Test
    fun aRunDialsThroughTheCallRuntime() = Rig().use { rig ->
        enableCalls()
        rig.send("""Book us a table. phone_call_dial {"number":"13800138000","task":{"goal":"Book a table for two"}}""")
        val ask = rig.status<ExchangeStatus.NeedsConfirmation>()
        assertTrue(ask.detail, "13800138000" in ask.detail && "Book a table for two" in ask.detail)
        rig.chat.approve(ask.key)
        val answer = rig.status<ExchangeStatus.Done>().answer
        // Without the helper the phone was never prepared: the runtime refuses before Android dials.
        assertTrue(answer, "\"ok\":false" in answer && "请先准备 AI 电话" in answer && "\"helper_connected\":false" in answer)
        assertEquals(CallPhase.IDLE, app.calls.state.value.phase)
        assertTrue(app.calls.history.value.isEmpty())
    }

    /** The Task tab's form goes to review, where dialing (now or after locking) stays blocked. */
    @Test
    fun theTaskFormReviewsButCannotDialAnUnpreparedPhone() {
        AndroidKeyStoreStub.install()
        enableCalls()
        app.mcp.relaySettings.save(RelayPairing("http://127.0.0.1:9/", "ts_old"))
        app.phone.setupPrompt.markGuideSeen()
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CALLS, true)).setup()
        fun tag(t: String) = rule.onAllNodes(hasTestTag(t))[0].apply { runCatching { performScrollTo() } }
        waitFor(what = "calls page") { rule.onAllNodes(hasTestTag("call-tab-task")).fetchSemanticsNodes().isNotEmpty() }
        tag("call-tab-task").performClick()
        rule.waitForIdle()
        tag("call-number").performTextInput("13800138000")
        tag("call-task-goal").performTextInput("Ask when the parcel arrives")
        tag("call-task-review").performClick()
        rule.waitForIdle()
        // The review repeats the goal next to the form's field.
        assertEquals(2, rule.onAllNodes(hasText("Ask when the parcel arrives")).fetchSemanticsNodes().size)
        assertTrue(rule.onAllNodes(hasText("Fix the items above before dialing.")).fetchSemanticsNodes().isNotEmpty())
        // No mode choice: neither dialing now nor the locked-screen dial is offered.
        assertTrue(rule.onAllNodes(hasTestTag("call-mode-lock")).fetchSemanticsNodes().isEmpty())
        tag("call-dial").assertIsNotEnabled()
        assertEquals(null, app.calls.state.value.lockedDialRequestId)
    }
}
