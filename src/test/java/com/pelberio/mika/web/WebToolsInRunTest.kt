package com.pelberio.mika.web

import com.pelberio.mika.chat.Rig
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebToolsInRunTest {
    /** A run's model calls web_screenshot: the run opens its own web tab, captures it, and frees the tab at the end. */
    @Test
    fun aRunCapturesItsWebPageAndGivesTheTabBack() = Rig().use { rig ->
        assertTrue(rig.send("Look at the page: web_screenshot {}"))
        val done = rig.status<ExchangeStatus.Done>()
        assertTrue(done.answer, done.answer.startsWith("Done: "))
        assertTrue(done.answer, "no_tab" !in done.answer && "page_not_laid_out" !in done.answer && "unknown tool" !in done.answer.lowercase())
        rig.until { !rig.app.taskState.busy.value }
        // The run's tab slot went back to the budget: another holder can take every slot again.
        assertEquals(emptySet<String>(), rig.app.tabBudget.holders.value)
    }
}
