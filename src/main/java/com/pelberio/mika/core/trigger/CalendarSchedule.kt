/*
 * The clock arithmetic of plans: normalizedCalendarTimes turns user or model clock text into the
 * sorted, de-duplicated "HH:mm" list a TriggerDefinition stores, nextCalendarAt finds the next
 * instant one of those clocks falls on in a zone and on the allowed weekdays, and upcoming lists
 * the next few due instants of a plan for previews.
 */
package com.pelberio.mika.core.trigger

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

private val CLOCK = Regex("""(\d{1,2})[:：](\d{2})""")

/**
 * Parses each clock ("9:00", "09:00", "21：30"), skipping blank pieces, into "HH:mm", merges
 * duplicates and sorts them. Throws IllegalArgumentException on a malformed clock or when no clock
 * is left.
 */
fun normalizedCalendarTimes(times: List<String>): List<String> {
    val clocks = times.map { it.trim() }.filter { it.isNotEmpty() }.map { raw ->
        val m = CLOCK.matchEntire(raw) ?: throw IllegalArgumentException("not a clock: $raw")
        val hour = m.groupValues[1].toInt()
        val minute = m.groupValues[2].toInt()
        require(hour in 0..23 && minute in 0..59) { "not a clock: $raw" }
        "%02d:%02d".format(hour, minute)
    }
    require(clocks.isNotEmpty()) { "no clock given" }
    return clocks.distinct().sorted()
}

/**
 * The first instant strictly after [afterMs] at one of [times] in [zone], on one of the ISO
 * weekdays in [days] (Monday is 1), or on any day when [days] is empty.
 */
fun nextCalendarAt(times: List<String>, zone: String, days: List<Int>, afterMs: Long): Long {
    val z = ZoneId.of(zone)
    val clocks = normalizedCalendarTimes(times).map { LocalTime.parse(it) }
    val start = Instant.ofEpochMilli(afterMs).atZone(z).toLocalDate()
    // Eight days cover a weekly plan whose only day is today but whose clocks have passed.
    for (offset in 0L..7L) {
        val date = start.plusDays(offset)
        if (days.isNotEmpty() && date.dayOfWeek.value !in days) continue
        for (clock in clocks) {
            val at = date.atTime(clock).atZone(z).toInstant().toEpochMilli()
            if (at > afterMs) return at
        }
    }
    throw IllegalArgumentException("no calendar time on days $days")
}

/**
 * Up to [count] due instants of [plan] after [nowMs], starting from its nextAtMs: calendar plans
 * follow their clocks, interval plans step by their interval, and a one-time plan has at most one.
 */
fun upcoming(plan: TriggerDefinition, nowMs: Long, count: Int): List<Long> {
    val clocks = plan.calendarClocks()
    val zone = plan.calendarZone
    val interval = plan.intervalMs
    val out = mutableListOf<Long>()
    var at = plan.nextAtMs
    while (out.size < count) {
        if (at > nowMs) out += at
        at = when {
            clocks.isNotEmpty() && zone != null ->
                nextCalendarAt(clocks, zone, plan.calendarDays, maxOf(at, nowMs))
            // A due time in the past jumps straight to the first step after now.
            interval != null -> at + interval * (if (at > nowMs) 1 else (nowMs - at) / interval + 1)
            else -> break
        }
    }
    return out
}
