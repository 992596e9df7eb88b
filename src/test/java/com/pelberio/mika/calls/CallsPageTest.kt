/*
 * Robolectric UI tests of the calls page, opened with the same extra the standby notice uses.
 * Records are written straight into history before the activity starts. The test then drives the
 * Compose tree by test tag and by text. When node or until time out, the error carries a dump of
 * the semantics tree, so a failure shows what was on screen. One test searches, filters, marks,
 * deletes and clears history and checks both the screen and app.calls.history. The other reuses an
 * outgoing record's task to fill the task form.
 */
package com.pelberio.mika.calls

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** The calls page opened as the standby notice opens it: the history tab and its actions. */
@RunWith(RobolectricTestRunner::class)
class CallsPageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    private fun seed(vararg records: CallRecord) {
        var done = false
        // Appends on a background thread under runBlocking and sets done once every record is
        // written, while the test thread waits on that flag.
        Thread { runBlocking(Dispatchers.IO) { records.forEach { app.calls.records.append(it) } }; done = true }.start()
        waitFor(what = "history written") { done }
    }

    /**
     * Every record has the same times and one caller line, so records can only be told apart by
     * number, transcript, result or task.
     */
    private fun record(id: String, number: String, direction: CallDirection, result: String, said: String, task: CallTaskBrief? = null) =
        CallRecord(id, number, direction, 1_000, 61_000, result, listOf(CallTranscriptLine("caller", said)), task = task)

    private fun openCallsPage() {
        // A phone set up in an earlier run: paired with its hub and past the phone guide.
        app.mcp.relaySettings.save(RelayPairing("http://127.0.0.1:9/", "ts_old"))
        app.phone.setupPrompt.markGuideSeen()
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CALLS, true)).setup()
        // Waiting for the history tab and tapping it also shows that the page has opened.
        tag("call-tab-history")
    }

    /**
     * Matches substrings, so 5550001 finds +15550001.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun node(tag: String): SemanticsNodeInteraction {
        // The wait's description carries a dump of up to 30 levels of the tree. runCatching makes
        // a failed dump become an empty string instead of an error.
        waitFor(what = tag + " on\n" + runCatching { rule.onAllNodes(isRoot()).printToString(30) }.getOrDefault("")) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        // Takes the first matching node. A failed scroll is ignored, for example when the node is
        // not in a scrollable container.
        return rule.onAllNodes(hasTestTag(tag))[0].apply { runCatching { performScrollTo() } }
    }

    private fun tag(tag: String) { node(tag).performClick(); rule.waitForIdle() }

    private fun text(text: String) {
        // Clicks the first node that contains the text, after trying to scroll to it.
        rule.onAllNodes(hasText(text, substring = true))[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /**
     * Each poll lets the UI go idle before checking. On timeout, the error is rethrown with the
     * tree dump and the original exception as its cause.
     */
    private fun until(what: String, done: () -> Boolean) = runCatching { waitFor(what = what) { rule.waitForIdle(); done() } }
        .getOrElse { throw IllegalStateException("$what on\n" + rule.onAllNodes(isRoot()).printToString(30), it) }

    @Test
    fun searchFilterMarkDeleteAndClearHistory() {
        seed(record("a", "+15550001", CallDirection.INCOMING, "answered", "is this the landlord?"),
            record("b", "+15550002", CallDirection.INCOMING, "missed", "call me back about the parcel"))
        openCallsPage()

        // Search matches the transcript; the other call drops out.
        node("call-history-search").performTextInput("landlord")
        // "landlord" appears only in record a's transcript.
        until("search") { shows("5550001") && !shows("5550002") }
        // A digits query matches the number.
        node("call-history-search").performTextReplacement("555 0002")
        // The query contains a space, yet it matches record b's number.
        until("number search") { !shows("5550001") && shows("5550002") }
        // Clearing the search brings both records back for the steps below.
        node("call-history-search").performTextReplacement("")

        // Mark one done: the Done filter shows only it, the Open filter only the other.
        text("5550001")
        tag("call-history-mark")
        // Once a record is handled, its mark button reads Reopen.
        until("marked") { app.calls.history.value.first { it.id == "a" }.handled && shows("Reopen") }
        tag("call-history-filter-done")
        until("done filter") { shows("5550001") && !shows("5550002") }
        tag("call-history-filter-open")
        until("open filter") { !shows("5550001") && shows("5550002") }

        // Delete the open one after confirming.
        text("5550002")
        tag("call-history-delete")
        // The record is deleted only after the confirm tap.
        tag("call-history-delete-confirm")
        until("deleted") { app.calls.history.value.map { it.id } == listOf("a") && shows("Record deleted") }

        tag("call-history-clear")
        tag("call-history-clear-confirm")
        until("cleared") { app.calls.history.value.isEmpty() && shows("Call history cleared") }
        // What the page did was saved: a fresh read finds nothing.
        assertTrue(CallHistory(app).let { h -> runBlocking { h.load() }; h.state.value.isEmpty() })
    }

    @Test
    fun aTaskFromHistoryFillsTheTaskForm() {
        val task = CallTaskBrief("Book a table for two at eight", listOf("Is there a window seat?"), "Anniversary", "No deposit")
        seed(record("t", "+15550009", CallDirection.OUTGOING, "done", "we have a table", task))
        openCallsPage()
        // Part of the goal is enough to find the record through its task.
        text("Book a table for two")
        tag("call-record-reuse")
        // The Task tab opens with the number and the brief filled in.
        until("task form") { rule.onAllNodes(hasTestTag("call-number")).fetchSemanticsNodes().isNotEmpty() }
        // Each field must show the reused value, and a count of 1 also rules out a second matching
        // field.
        val number = rule.onAllNodes(hasTestTag("call-number") and hasText("+15550009", substring = true)).fetchSemanticsNodes()
        val goal = rule.onAllNodes(hasTestTag("call-task-goal") and hasText("Book a table for two at eight")).fetchSemanticsNodes()
        assertEquals(1, number.size)
        assertEquals(1, goal.size)
    }
}
