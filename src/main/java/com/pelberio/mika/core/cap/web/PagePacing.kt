/*
 * How long the agent dwells on a web page before it presses keys there, so that it moves at a
 * person's pace. A dwell is drawn from [dwellMs] and doubled on sites whose guide asks for a Slow
 * pace; off never dwells.
 */
package com.pelberio.mika.core.cap.web

/** The dwell range before a key press on a page. */
data class PagePacing(val dwellMs: LongRange) {
    companion object {
        /** No dwell. */
        val off = PagePacing(0L..0L)

        /** A person's pause before typing. */
        fun human() = PagePacing(400L..1500L)
    }
}
