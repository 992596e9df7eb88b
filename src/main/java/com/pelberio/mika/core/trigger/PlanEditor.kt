/*
 * Converts between stored trigger definitions and the plan editor's string form fields, in both
 * directions. newPlanDraft and toPlanDraft fill a draft for display, and editedTrigger parses a
 * draft back into a trigger. The schedule fields are chosen by repeat mode, and the first failed
 * check throws PlanValidationException through invalid. EDIT_TIME is used both to format and to
 * parse times, so a time shown in the form parses back the same way.
 */
package com.pelberio.mika.core.trigger

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * STRICT resolving with the uuuu year rejects impossible dates such as February 30 instead of
 * adjusting them.
 */
private val EDIT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
    .withResolverStyle(ResolverStyle.STRICT)

fun formatPlanEditorTime(atMs: Long, zone: String): String =
    EDIT_TIME.format(
        Instant.ofEpochMilli(atMs)
            .atZone(ZoneId.of(zone)),
    )

/** A new draft, first due one hour from now on the whole minute, on that weekday. */
fun newPlanDraft(nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): PlanDraft {
    // For example, 10:37:42 becomes 11:37:00. The weekday comes from this shifted time, so 23:30
    // on Monday yields Tuesday.
    val firstAt = Instant.ofEpochMilli(nowMs)
        .atZone(zone)
        .plusHours(1)
        .withSecond(0)
        .withNano(0)
    return PlanDraft(
        content = "",
        firstAt = EDIT_TIME.format(firstAt),
        zone = zone.id,
        weekdays = setOf(firstAt.dayOfWeek.value),
    )
}

/** The editor form values for an existing trigger. */
fun TriggerDefinition.toPlanDraft(): PlanDraft {
    val zone = calendarZone ?: ZoneId.systemDefault().id
    return PlanDraft(
        content = reminderText ?: goal,
        reminder = reminderText != null,
        condition = conditionGoal ?: "",
        repeat = when {
            // A calendar time takes precedence over intervalMs, and only an empty day list
            // separates Daily from Weekly.
            calendarTime != null && calendarDays.isEmpty() -> PlanRepeat.Daily
            calendarTime != null -> PlanRepeat.Weekly
            intervalMs != null -> PlanRepeat.Interval
            else -> PlanRepeat.Once
        },
        firstAt = formatPlanEditorTime(nextAtMs, zone),
        intervalMinutes = intervalMs?.div(60_000)?.toString() ?: "60",
        clock = calendarClocks().ifEmpty { listOf("09:00") }.joinToString(", "),
        zone = zone,
        weekdays = calendarDays.toSet(),
        whenIdle = idleOnly,
        enabled = enabled,
        notifyWhen = notifyWhen,
        cooldownMinutes = cooldownMs?.div(60_000)?.toString() ?: "",
    )
}

/** Validates the draft and builds the trigger it describes, updating [original] when given. */
fun editedTrigger(
    draft: PlanDraft,
    original: TriggerDefinition?,
    newId: String,
    newThreadId: String,
    nowMs: Long,
    source: TriggerSource = TriggerSource.User,
): TriggerDefinition {
    val content = draft.content.trim()
    if (content.isEmpty()) invalid(PlanValidation.MissingContent)
    // Length is counted after trimming: at most 2,000 characters for reminders and 4,000
    // otherwise.
    if (content.length > if (draft.reminder) 2_000 else 4_000) {
        invalid(PlanValidation.ContentTooLong)
    }
    val condition = draft.condition.trim().ifEmpty { null }
    if ((condition?.length ?: 0) > 2_000) invalid(PlanValidation.ConditionTooLong)
    // A reminder and a condition cannot be combined.
    if (draft.reminder && condition != null) invalid(PlanValidation.ReminderWithCondition)

    // A blank or unknown zone id causes ZoneId.of to throw, which becomes InvalidZone.
    val zone = try { ZoneId.of(draft.zone.trim()) } catch (e: Exception) {
        invalid(PlanValidation.InvalidZone)
    }
    var intervalMs: Long? = null
    var calendarTime: String? = null
    var calendarTimes: List<String> = emptyList()
    var calendarZone: String? = null
    var calendarDays: List<Int> = emptyList()
    val nextAt = when (draft.repeat) {
        PlanRepeat.Once, PlanRepeat.Interval -> {
            // Accept both `Instant.parse` (Z) and the stricter visible format.
            val parsed = runCatching { Instant.parse(draft.firstAt.trim()).toEpochMilli() }
            // An ISO instant is tried first. Otherwise "2030-01-05 09:00" is read as local time in
            // the chosen zone, and failure of both gives InvalidFirstTime.
            try {
                parsed.getOrElse {
                    LocalDateTime.parse(draft.firstAt.trim(), EDIT_TIME)
                        .atZone(zone).toInstant().toEpochMilli()
                }
            } catch (e: Exception) { invalid(PlanValidation.InvalidFirstTime) }.also {
                // The interval must be 1 to 525,600 minutes, so "90" gives 5_400_000 ms.
                if (draft.repeat == PlanRepeat.Interval) {
                    intervalMs = draft.intervalMinutes.trim().toLongOrNull()
                        ?.takeIf { it in 1L..525_600L }
                        ?.times(60_000)
                        ?: invalid(PlanValidation.InvalidInterval)
                }
                // A paused, unchanged existing plan may keep its original time;
                // re-enabling or editing any of its schedule fields does not.
                val unchangedPause = original != null && original.calendarTime == null &&
                    formatPlanEditorTime(original.nextAtMs, zone.id) ==
                    formatPlanEditorTime(it, zone.id) && original.intervalMs == intervalMs &&
                    (!draft.enabled || original.enabled)
                // A time equal to nowMs also fails, because the comparison is inclusive.
                if (it <= nowMs && !unchangedPause) invalid(PlanValidation.TimeNotFuture)
            }
        }
        PlanRepeat.Daily, PlanRepeat.Weekly -> {
            // Daily ignores the weekday selection. Weekly days are sorted and must be ISO values
            // from 1 to 7.
            val days = if (draft.repeat == PlanRepeat.Weekly) draft.weekdays.sorted() else emptyList()
            if (draft.repeat == PlanRepeat.Weekly && (days.isEmpty() || days.any { it !in 1..7 })) {
                invalid(PlanValidation.InvalidWeekdays)
            }
            val parsed = try {
                // Several separators are accepted, including full-width and Arabic commas,
                // semicolons and newlines.
                normalizedCalendarTimes(draft.clock.split(',', '，', '、', ';', '；', '،', '\n'))
            }
            catch (e: Exception) { invalid(PlanValidation.InvalidClock) }
            // The first normalized time goes into calendarTime. calendarTimes is filled only when
            // there are several times, so a single time leaves it empty.
            nextCalendarAt(parsed, zone.id, days, nowMs).also {
                calendarTime = parsed.first()
                calendarTimes = if (parsed.size > 1) parsed else emptyList()
                calendarZone = zone.id
                calendarDays = days
            }
        }
    }
    // A cooldown applies only to conditional plans, and a blank value means none. Otherwise it
    // must be 1 to 525,600 minutes.
    val cooldown = if (condition == null || draft.cooldownMinutes.isBlank()) null else {
        draft.cooldownMinutes.trim().toLongOrNull()?.takeIf { it in 1L..525_600L }
            ?.times(60_000) ?: invalid(PlanValidation.InvalidCooldown)
    }
    val reminderText = content.takeIf { draft.reminder }
    // Editing keeps the original's id, thread and source, and newId and newThreadId are used only
    // for a new trigger.
    val base = original ?: TriggerDefinition(
        id = newId,
        threadId = newThreadId,
        goal = content,
        nextAtMs = nextAt,
        source = source,
    )
    val edited = base.copy(
        goal = content,
        nextAtMs = nextAt,
        intervalMs = intervalMs,
        conditionGoal = condition,
        enabled = draft.enabled,
        idleOnly = draft.whenIdle,
        reminderText = reminderText,
        calendarTime = calendarTime,
        calendarZone = calendarZone,
        calendarDays = calendarDays,
        notifyWhen = draft.notifyWhen,
        cooldownMs = cooldown,
        calendarTimes = calendarTimes,
    )
    // Condition history is carried over only when an existing trigger is edited.
    return original?.let { edited.withConditionHistoryFrom(it) } ?: edited
}

/**
 * Because it returns Nothing, it can sit on the right of ?: or in a catch and still satisfy the
 * expected type.
 */
private fun invalid(reason: PlanValidation): Nothing =
    throw PlanValidationException(reason)
