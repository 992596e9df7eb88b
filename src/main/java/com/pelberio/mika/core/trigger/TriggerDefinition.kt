/*
 * Holds one serializable trigger schedule and enforces its consistency in the init block, so every
 * construction, including deserialization, fails with IllegalArgumentException on an invalid
 * combination; calendarClocks then picks the clock list to use.
 */
package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

@Serializable
data class TriggerDefinition(
    val id: String,
    val threadId: String,
    val goal: String,
    val nextAtMs: Long,
    val intervalMs: Long? = null,
    val conditionGoal: String? = null,
    val enabled: Boolean = true,
    val idleOnly: Boolean = false,
    val lastConditionMet: Boolean? = null,
    val reminderText: String? = null,
    val calendarTime: String? = null,
    val calendarZone: String? = null,
    val calendarDays: List<Int> = emptyList(),
    val notifyWhen: ConditionNotify = ConditionNotify.BecomesMet,
    val cooldownMs: Long? = null,
    val lastValue: String? = null,
    val baselineValue: String? = null,
    val baselineAtMs: Long? = null,
    val lastFiredAtMs: Long? = null,
    /** Multi-clock daily calendar fires (e.g. ["09:00", "14:30"]). Empty means use [calendarTime]. */
    val calendarTimes: List<String> = emptyList(),
    val source: TriggerSource = TriggerSource.Model,
) {
    init {
        require(id.isNotBlank() && threadId.isNotBlank() && goal.isNotBlank())
        // A zero nextAtMs passes, and intervalMs, when present, must be positive.
        require(nextAtMs >= 0L && (intervalMs == null || intervalMs > 0L))
        // A calendar schedule excludes intervalMs and needs a zone, and every day must be 1..7; an
        // empty calendarDays passes.
        require(
            calendarTime == null ||
                (intervalMs == null && calendarZone != null && calendarDays.all { it in 1..7 }),
        )
        require(cooldownMs == null || cooldownMs > 0L)
        // A non-empty calendarTimes must start with calendarTime and already equal what
        // normalizedCalendarTimes returns for it.
        require(
            calendarTimes.isEmpty() ||
                (calendarTime == calendarTimes.first() &&
                    calendarTimes == normalizedCalendarTimes(calendarTimes)),
        )
    }

    /** The clock times to fire at each selected day. [calendarTime] alone stays a one-clock schedule. */
    fun calendarClocks(): List<String> = calendarTimes.ifEmpty { listOfNotNull(calendarTime) }
}
