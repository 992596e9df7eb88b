/*
 * Holds a validated progress measure and converts it into both the recorded run event and the live
 * run state, with identical fields.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

data class ProgressMetric(
    val name: String,
    /** Null means a measure is named but no count is known yet. */
    val done: Int? = null,
    val total: Int? = null,
    val boundary: String? = null,
) {
    /**
     * Invalid input throws IllegalArgumentException at construction; for example, done 5 with
     * total 3 is rejected, and so is a total of 0.
     */
    init {
        require(name.isNotBlank() && name.length <= 80)
        require(done == null || done >= 0)
        require(total == null || total > 0)
        require(done == null || total == null || done <= total)
        require(boundary == null || boundary.length <= 200)
    }

    /** `done == total` against nulls always matches and fakes completion. */
    val reached: Boolean get() = done != null && total != null && done == total

    fun event() = RunEvent.Progress(name = name, done = done, total = total, boundary = boundary)
    fun state() = RunProgress.Task(name = name, done = done, total = total, boundary = boundary)
}
