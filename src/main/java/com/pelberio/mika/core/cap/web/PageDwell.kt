/*
 * The dwell hook of the web tools: before an action it waits a pause drawn from the run's
 * PagePacing, doubled when the open site's pace is Slow. If a different site is open once the
 * pause ends, the action was meant for a page that is gone, so the hook throws DwellStop instead
 * of letting it happen. Runs with pacing off have no dwell hook at all.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.uistate.DwellStop
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.core.uistate.PlacePace
import kotlinx.coroutines.delay

/** Pauses before web actions. */
class PageDwell(
    private val pacing: PagePacing,
    private val placePace: (String) -> PlacePace,
    private val idle: IdleScroll,
) {
    /** Waits before acting on [port]; throws [DwellStop] when the site changed meanwhile. */
    suspend fun before(port: WebPort) {
        val host = port.host()
        val slow = host != null && placePace(host) == PlacePace.Slow
        val range = pacing.dwellMs
        val pause = if (range.last > range.first) idle.random.nextLong(range.first, range.last + 1) else range.first
        delay(if (slow) pause * 2 else pause)
        if (port.host() != host) throw DwellStop("page_changed")
    }
}

/** The run's dwell hook, or null when the web capability dwells not at all. */
val ToolContext.dwell: PageDwell? get() = get(WebCapability.KEY)?.dwell
