/*
 * When an automatic update check is due: never attempted, at least INTERVAL_MS since the last
 * attempt, or the clock has moved back before it.
 */
package com.pelberio.mika.about

object UpdateSchedule {
    const val INTERVAL_MS = 12L * 60 * 60 * 1000

    fun due(lastAttempt: Long?, now: Long): Boolean =
        lastAttempt == null || now < lastAttempt || now - lastAttempt >= INTERVAL_MS
}
