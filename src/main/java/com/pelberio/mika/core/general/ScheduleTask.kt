/*
 * An agent tool that creates and administers scheduled plans for the current conversation. execute
 * first resolves the conversation id and then branches on op. create validates its arguments one
 * at a time, builds a TriggerDefinition and passes it to config.scheduleTrigger. Every other op
 * goes through config.scheduleAdmin: list serializes plans, edit hands editedPlan to admin.edit as
 * a transform, and the rest map onto single admin calls. Most failures come back as an ok JSON
 * object with a reason field rather than as exceptions. Both create and edit report when the
 * scheduler says the plan cannot start on time.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.trigger.ConditionNotify
import com.pelberio.mika.core.trigger.PlanRepeat
import com.pelberio.mika.core.trigger.PlanValidationException
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.editedTrigger
import com.pelberio.mika.core.trigger.normalizedCalendarTimes
import com.pelberio.mika.core.trigger.nextCalendarAt
import com.pelberio.mika.core.trigger.toPlanDraft
import com.pelberio.mika.core.trigger.upcoming

import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

object ScheduleTask : AgentTool {
    override val verb = Verb.ScheduleTask
    override val risk = Risk.External
    override fun approvalRisk(args: kotlinx.serialization.json.JsonObject) = com.pelberio.mika.core.action.Risk(ActionRisk.External)
    override val offScreen = true
    override val logged = true
    // Offered only when the host can create or administer plans.
    override fun available(ctx: ToolContext) =
        ctx.config.scheduleTrigger != null || ctx.config.scheduleAdmin != null

    /**
     * These bounds describe the schema only. execute and editedPlan re-read each argument with
     * their own bounds: create accepts intervalMinutes and cooldownMinutes only from 1, while edit
     * accepts 0 as a clearing value.
     */
    override val def = ToolDef(
        "schedule_task",
        Prompts.tool("schedule_task"),
        mapOf(
            "op" to str("create (default), list, edit, pause, resume, delete, run_now, or reschedule.", listOf("create", "list", "edit", "pause", "resume", "delete", "run_now", "reschedule")),
            "triggerId" to str("Plan ID returned by list or create; required for edit/pause/resume/delete/run_now/reschedule."),
            "goal" to str("What to do when the time arrives."),
            "at" to str("Optional first time as ISO 8601 with timezone. Required on create unless repeatAt or repeatTimes is given."),
            "intervalMinutes" to int_("Repeat interval in minutes. For edit only, 0 clears the interval and makes it a one-time plan.", 0, 525_600),
            "repeatAt" to str("Daily local clock HH:mm, e.g. 09:00. Alternative to repeatTimes. For edit only, an empty string clears calendar repetition."),
            "repeatTimes" to strArray("Daily local clocks HH:mm, e.g. [\"08:00\",\"20:00\"]. Alternative to repeatAt; duplicates are merged. For edit, [] clears calendar repetition.", 1440),
            "repeatZone" to str("IANA time zone for repeatAt/repeatTimes, e.g. Asia/Shanghai; defaults to this device's zone."),
            "weekdays" to strArray("Optional days for repeatAt/repeatTimes: MON,TUE,WED,THU,FRI,SAT,SUN. Omit for every day.", 7),
            "condition" to str("Read only condition checked before the goal. For edit, an empty string removes it."),
            "notifyWhen" to str("With condition: becomes_met (default) runs the goal only when the condition changes from not met to met; each_time_met runs it on every check that finds it met.", listOf("becomes_met", "each_time_met")),
            "cooldownMinutes" to int_("With condition: minimum minutes between goal runs. For edit, 0 clears the cooldown.", 0, 525_600),
            "reminder" to str("Fixed reminder text, delivered without a model. For edit, an empty string switches back to a normal task."),
            "whenIdle" to bool("If true, run only while no foreground task is active; the watchdog retries while busy."),
            "enabled" to bool("Whether this plan is enabled; omitted on edit preserves its paused/enabled state."),
        ),
        emptyList(),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // A plan belongs to the conversation it was created in.
        val threadId = ctx.config.conversationId
            ?: return ToolExecution(okObj {
                put("scheduled", false); put("reason", "no_thread")
            })

        // A missing op means create. Any other op, including an unknown one, needs scheduleAdmin
        // first, so an unknown op on a host without admin reports unavailable rather than
        // invalid_op.
        val op = args.str("op") ?: "create"
        if (op != "create") {
            val admin = ctx.config.scheduleAdmin
                ?: return ToolExecution(okObj {
                    put("ok", false); put("reason", "unavailable")
                })
            // Lists only the plans of this conversation. Durations are turned back into whole
            // minutes by integer division, so an intervalMs of 90_000 is reported as 1.
            if (op == "list") {
                return ToolExecution(okObj {
                    put("plans", kotlinx.serialization.json.buildJsonArray {
                        admin.list(threadId).forEach { plan ->
                            add(kotlinx.serialization.json.buildJsonObject {
                                put("id", plan.id)
                                put("threadId", plan.threadId)
                                put("goal", plan.goal)
                                put("enabled", plan.enabled)
                                put("nextAtMs", plan.nextAtMs)
                                put("nextAt", java.time.Instant.ofEpochMilli(plan.nextAtMs).toString())
                                plan.reminderText?.let { put("reminder", it) }
                                plan.intervalMs?.let { put("intervalMinutes", it / 60_000) }
                                // create fills calendarTimes only when there are two or more
                                // clocks. A single-clock plan therefore has an empty calendarTimes
                                // and is reported through repeatAt from calendarTime.
                                if (plan.calendarTimes.isNotEmpty()) {
                                    put("repeatTimes", kotlinx.serialization.json.buildJsonArray {
                                        plan.calendarClocks().forEach { add(JsonPrimitive(it)) }
                                    })
                                } else plan.calendarTime?.let { put("repeatAt", it) }
                                plan.calendarZone?.let { put("repeatZone", it) }
                                put("weekdays", kotlinx.serialization.json.buildJsonArray {
                                    plan.calendarDays.forEach {
                                        // calendarDays holds ISO day numbers with Monday as 1, so
                                        // 3 becomes WEDNESDAY, cut to WED.
                                        add(JsonPrimitive(java.time.DayOfWeek.of(it).name.take(3)))
                                    }
                                })
                                put("whenIdle", plan.idleOnly)
                                // notifyWhen is reported only together with a condition, because
                                // it has no meaning without one.
                                plan.conditionGoal?.let {
                                    put("condition", it)
                                    put("notifyWhen", plan.notifyWhen.wire)
                                }
                                plan.cooldownMs?.let { put("cooldownMinutes", it / 60_000) }
                                // Observed values are passed through Untrusted.wrap before they go
                                // into the tool result.
                                plan.lastValue?.let { put("lastValue", Untrusted.wrap(it)) }
                                plan.baselineValue?.let { put("baselineValue", Untrusted.wrap(it)) }
                            })
                        }
                    })
                })
            }
            // triggerId is checked after list, so list works without it, while every later op
            // needs it.
            val id = args.str("triggerId") ?: return ToolExecution(okObj {
                put("changed", false); put("reason", "missing_trigger_id")
            })
            if (op == "edit") {
                // admin.edit applies editedPlan to the stored plan. A null result means this
                // thread has no plan with that id. A PlanValidationException becomes invalid_plan
                // with its reason name. An ArgError thrown by editedPlan is not caught here and
                // leaves execute.
                val edited = try {
                    admin.edit(threadId, id) { current -> editedPlan(args, current) }
                } catch (e: PlanValidationException) {
                    return ToolExecution(okObj {
                        put("changed", false)
                        put("reason", "invalid_plan")
                        put("detail", e.reason.name)
                    })
                } ?: return ToolExecution(okObj {
                    put("changed", false)
                    put("reason", "plan_not_found")
                })
                val updated = edited.plan
                val scheduled = edited.scheduled
                return ToolExecution(okObj {
                    put("changed", true)
                    put("triggerId", id)
                    put("enabled", updated.enabled)
                    put("nextAt", java.time.Instant.ofEpochMilli(updated.nextAtMs).toString())
                    put(
                        "upcoming",
                        kotlinx.serialization.json.buildJsonArray {
                            // Previews the next three due instants, counted from the current time.
                            upcoming(updated, System.currentTimeMillis(), 3).forEach {
                                add(JsonPrimitive(java.time.Instant.ofEpochMilli(it).toString()))
                            }
                        },
                    )
                    // onTime false means the host saved the plan without exact timing, so the
                    // result carries a warning for the user.
                    if (!scheduled.onTime) {
                        put("exactAlarm", false)
                        put("userNotified", scheduled.userNotified)
                        put(
                            "message",
                            "Saved, but the phone has not granted alarms & reminders permission; this plan may run late or not start. Tell the user plainly.",
                        )
                    }
                })
            }
            // Each remaining op yields a Boolean telling whether the admin changed a plan.
            val changed = when (op) {
                "pause" -> admin.setEnabled(threadId, id, false)
                "resume" -> admin.setEnabled(threadId, id, true)
                "delete" -> admin.remove(threadId, id)
                "reschedule" -> {
                    // A missing at throws through error() inside runCatching, so a missing time
                    // and a malformed time both report invalid_time.
                    val atMs = runCatching {
                        java.time.Instant.parse(args.str("at") ?: error("missing time")).toEpochMilli()
                    }.getOrNull() ?: return ToolExecution(okObj {
                        put("changed", false)
                        put("reason", "invalid_time")
                    })
                    // A time equal to now counts as not in the future.
                    if (atMs <= System.currentTimeMillis()) {
                        return ToolExecution(okObj {
                            put("changed", false)
                            put("reason", "time_not_future")
                        })
                    }
                    admin.reschedule(threadId, id, atMs)
                }
                "run_now" -> admin.runNow(threadId, id)
                else -> return ToolExecution(okObj {
                    put("changed", false); put("reason", "invalid_op")
                })
            }
            return ToolExecution(okObj {
                put("changed", changed)
                // For pause, delete, reschedule and run_now, a false result is always reported as
                // plan_not_found.
                if (!changed) {
                    // A resume that fails on a plan still listed means it has already run.
                    val reason = if (op == "resume" && admin.list(threadId).any { it.id == id }) "already_ran" else "plan_not_found"
                    put("reason", reason)
                }
            })
        }

        // The create path starts here. goal is required and read with a 4000-character limit.
        val goal = args.str("goal", max = 4000) ?: return ToolExecution(okObj {
            put("scheduled", false); put("reason", "missing_goal")
        })
        val atRaw = args.str("at")
        val repeatAt = args.str("repeatAt")
        val repeatTimes = args.strList("repeatTimes", 1, 1440, 8)
        // repeatAt and repeatTimes are exclusive ways to give calendar clocks.
        if (repeatAt != null && repeatTimes != null) return ToolExecution(okObj {
            put("scheduled", false); put("reason", "repeat_clock_conflict")
        })
        // repeatTimes takes priority, and a single repeatAt becomes a one-element list. Both then
        // go through normalizedCalendarTimes, and any exception it throws becomes invalid_time.
        val calendarClocks = repeatTimes
            ?: repeatAt?.let { listOf(it) }
        val calendarTimes = runCatching { calendarClocks?.let { normalizedCalendarTimes(it) } }.getOrElse {
            return ToolExecution(
                okObj {
                    put("scheduled", false); put("reason", "invalid_time")
                },
            )
        }
        // Minutes are multiplied as a Long, so 90 becomes 5_400_000 ms. An interval cannot be
        // combined with calendar clocks.
        val intervalMs = args.int_("intervalMinutes", 1, 525_600)?.let { it * 60_000L }
        if (calendarTimes != null && intervalMs != null) return ToolExecution(okObj {
            put("scheduled", false); put("reason", "repeat_and_interval_conflict")
        })
        // Defaults to the device zone. The zone is stored in the plan only when calendar clocks
        // exist.
        val calendarZone = args.str("repeatZone") ?: java.time.ZoneId.systemDefault().id
        val weekdayNames = args.strList("weekdays", 1, 7)
        // indexOf returns -1 for an unknown name, so adding 1 turns it into 0, which marks it
        // invalid. For example, "fri" maps to 4 + 1 = 5.
        val calendarDays = weekdayNames?.map { day ->
            listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN").indexOf(day.uppercase()) + 1
        } ?: emptyList()
        // Rejects unknown day names, and also weekdays given without any calendar clocks.
        if (calendarDays.any { it == 0 } || (calendarTimes == null && calendarDays.isNotEmpty())) {
            return ToolExecution(okObj {
                put("scheduled", false); put("reason", "invalid_weekdays")
            })
        }
        // With calendar clocks, ZoneId.of checks the zone, and an unknown zone throws and becomes
        // invalid_time. nextCalendarAt then searches from no earlier than now, and from just
        // before at when at is given. Without clocks, at is required and used exactly as given.
        val atMs = runCatching {
            val anchor = atRaw?.let { java.time.Instant.parse(it).toEpochMilli() }
            calendarTimes?.let {
                java.time.ZoneId.of(calendarZone)
                nextCalendarAt(
                    it,
                    calendarZone,
                    calendarDays,
                    maxOf(System.currentTimeMillis(), (anchor ?: 0L) - 1),
                )
            } ?: (anchor ?: error("missing time"))
        }.getOrNull() ?: return ToolExecution(okObj {
            put("scheduled", false); put("reason", "invalid_time")
        })
        val condition = args.str("condition", max = 2000)
        val reminder = args.str("reminder", max = 2000)
        // A fixed reminder and a condition cannot be combined.
        if (reminder != null && condition != null) return ToolExecution(okObj {
            put("scheduled", false)
            put("reason", "reminder_and_condition_conflict")
        })
        val notifyOnlyRaw = args.str("notifyWhen")
        val cooldownMinutes = args.int_("cooldownMinutes", 1, 525_600)
        // notifyWhen and cooldownMinutes are only accepted together with a condition.
        if ((notifyOnlyRaw != null || cooldownMinutes != null) && condition == null) {
            return ToolExecution(okObj {
                put("scheduled", false); put("reason", "condition_option_without_condition")
            })
        }
        // When notifyWhen is omitted it defaults to BecomesMet. A name that ConditionNotify.ofWire
        // does not recognise returns null and is reported as invalid_notify_when.
        val notifyWhen = notifyOnlyRaw
            ?.let { ConditionNotify.ofWire(it) }
            ?: if (notifyOnlyRaw == null) ConditionNotify.BecomesMet else {
                return ToolExecution(okObj {
                    put("scheduled", false)
                    put("reason", "invalid_notify_when")
                })
            }
        // calendarTime holds the first normalized clock. calendarTimes is filled only when there
        // are two or more clocks, so a single clock is stored only in calendarTime. Cooldown
        // minutes are converted to milliseconds the same way as the interval.
        val plan = TriggerDefinition(
            id = java.util.UUID.randomUUID().toString(),
            threadId = threadId,
            goal = goal,
            nextAtMs = atMs,
            intervalMs = intervalMs,
            conditionGoal = condition,
            enabled = args.bool("enabled", true),
            idleOnly = args.bool("whenIdle", false),
            reminderText = reminder,
            calendarTime = calendarTimes?.first(),
            calendarZone = calendarTimes?.let { calendarZone },
            calendarDays = calendarDays,
            notifyWhen = notifyWhen,
            cooldownMs = cooldownMinutes?.let { it * 60_000L },
            calendarTimes = if (calendarTimes != null && calendarTimes.size > 1) calendarTimes else emptyList(),
        )
        // scheduleTrigger is checked only after validation. Bad arguments therefore report their
        // own reason even on a host that cannot create plans.
        val create = ctx.config.scheduleTrigger
            ?: return ToolExecution(okObj {
                put("scheduled", false); put("reason", "unavailable")
            })
        val scheduled = create(plan)
        return ToolExecution(okObj {
            put("scheduled", true)
            put("triggerId", plan.id)
            put("atMs", atMs)
            // The wording depends on userNotified, so the model only tells the user about a
            // notification that was actually shown.
            if (!scheduled.onTime) {
                put("exactAlarm", false)
                put("userNotified", scheduled.userNotified)
                put(
                    "message",
                    "Saved, but the phone has not granted Mika the alarms & reminders permission, " +
                        "so this task may run late or not start at all. " +
                        (if (scheduled.userNotified)
                            "Mika has just shown the user a notification that opens the setting. "
                         else
                            "The user has not been shown a prompt for it this time. ") +
                        "Tell the user plainly that scheduled tasks need this permission and that it " +
                        "can be turned on from Mika's scheduled tasks page.",
                )
            }
        })
    }

    /**
     * Merges the edit arguments over the current plan. An omitted argument keeps its current
     * value, while an empty string, 0 or [] clears it, depending on the field. The merged values
     * are rebuilt into a PlanDraft and re-derived by editedTrigger. Bad combinations throw
     * ArgError.
     */
    private fun editedPlan(args: Args, current: TriggerDefinition): TriggerDefinition {
        val goal = args.str("goal", max = 4000) ?: current.goal
        val reminderArg = args.str("reminder", 0, 2000)
        // If reminder is present and not JSON null, its trimmed value replaces the current text,
        // and a blank value becomes null, which turns the plan back into a normal task. If
        // reminder is absent or JSON null, the current reminder is kept.
        val reminder = if (args.o["reminder"] != null && args.o["reminder"] !is JsonNull) reminderArg?.trim()?.takeIf { it.isNotEmpty() } else current.reminderText
        // The condition is trimmed, and a blank result means the plan has no condition. When
        // condition is omitted, the current condition is kept, or an empty string if there is
        // none.
        val condition = args.str("condition", 0, 2000)?.trim() ?: current.conditionGoal.orEmpty()
        val repeatAtArg = args.str("repeatAt", 0)
        val repeatTimesArg = args.strList("repeatTimes", 0, 1440, 8)
        if (repeatAtArg != null && repeatTimesArg != null) {
            throw ArgError("repeatTimes", "use repeatAt or repeatTimes, not both")
        }
        // repeatTimes [] or a blank repeatAt gives an empty list, which clears calendar
        // repetition. When neither is sent, the stored clocks are kept.
        var calendarClocks: List<String> = when {
            repeatTimesArg != null -> repeatTimesArg
            repeatAtArg != null -> repeatAtArg.takeIf(String::isNotBlank)?.let { listOf(it) }.orEmpty()
            else -> current.calendarClocks()
        }
        val intervalMinutes = args.int_("intervalMinutes", 0, 525_600)
        // A positive value sets the interval, for example 30 gives 1_800_000 ms. 0 clears it, and
        // omitting it keeps the current interval.
        var intervalMs = intervalMinutes?.let { it * 60_000L }?.takeIf { it > 0 }
            ?: if (intervalMinutes == null) current.intervalMs else null
        // Calendar clocks and an interval exclude each other: a positive interval
        // drops kept clocks, while given clocks drop the interval.
        if (repeatTimesArg == null && repeatAtArg == null || calendarClocks.isEmpty()) {
            if (intervalMinutes != null && intervalMinutes > 0) calendarClocks = emptyList()
        } else {
            // Sending clocks together with a positive interval is rejected. If a plan with clocks
            // receives only intervalMinutes 60, it takes the first branch instead and becomes
            // interval-only.
            if (intervalMinutes != null && intervalMinutes > 0) throw ArgError("intervalMinutes", "cannot combine interval and calendar clocks")
            intervalMs = null
        }
        // Omitted weekdays keep the current days.
        val weekdays = args.strList("weekdays", 0, 7)?.map { day ->
            listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN").indexOf(day.uppercase()) + 1
        } ?: current.calendarDays
        // Weekdays without clocks are rejected only when weekdays was actually sent and is not
        // empty. Days kept from the current plan are not checked this way.
        if (weekdays.any { it == 0 } || (calendarClocks.isEmpty() && "weekdays" in args.o && weekdays.isNotEmpty()))
            throw ArgError("weekdays", "requires calendar clocks and valid weekdays")
        val notifyRaw = args.str("notifyWhen")
        val notifyMode = notifyRaw?.let { ConditionNotify.ofWire(it) ?: throw ArgError("notifyWhen", "unknown mode") } ?: current.notifyWhen
        val cooldownMinutes = args.int_("cooldownMinutes", 0, 525_600)
        // A cooldown of 0 is allowed without a condition, because it only clears the cooldown.
        if (condition.isBlank() && (notifyRaw != null || (cooldownMinutes ?: 0) > 0))
            throw ArgError("condition", "notifyWhen and cooldown require a condition")
        // When at is omitted, the current due instant is reused as an ISO string.
        val firstAt = args.str("at") ?: Instant.ofEpochMilli(current.nextAtMs).toString()
        val now = System.currentTimeMillis()
        // These positional arguments must stay in the order of PlanDraft's copy parameters. The
        // text slot holds the reminder when there is one, flagged by the Boolean. Clocks with no
        // weekdays repeat daily, and clocks with weekdays repeat weekly. When there is no
        // interval, the interval field is passed as "0".
        val normalized = current.toPlanDraft().copy(
            reminder ?: goal,
            reminder != null,
            condition,
            when {
                calendarClocks.isNotEmpty() -> if (weekdays.isEmpty()) PlanRepeat.Daily else PlanRepeat.Weekly
                intervalMs != null -> PlanRepeat.Interval
                else -> PlanRepeat.Once
            },
            firstAt,
            ((intervalMs ?: 0L) / 60_000L).toString(),
            calendarClocks.joinToString(", "),
            args.str("repeatZone") ?: current.calendarZone ?: ZoneId.systemDefault().id,
            weekdays.toSet(),
            args.bool("whenIdle", current.idleOnly),
            args.bool("enabled", current.enabled),
            notifyMode,
            cooldownMinutes?.takeIf { it > 0 }?.toString()
                // Only an explicit 0 clears an existing cooldown; omitting it keeps it.
                ?: if (cooldownMinutes != null) "" else current.cooldownMs?.let { (it / 60_000L).toString() }.orEmpty(),
        )
        // For calendar plans with an explicit at, the next run is searched from just before at,
        // but never before now. A malformed at throws ArgError. In all other cases the search
        // starts from now.
        val preferredNext = if (calendarClocks.isNotEmpty() && args.str("at") != null) {
            val parsed = runCatching { Instant.parse(firstAt).toEpochMilli() }
                .getOrElse { throw ArgError("at", "must be ISO 8601 with timezone") }
            maxOf(now, parsed - 1L)
        } else {
            now
        }
        // The following copy writes back the real goal and reminderText. This matters because the
        // draft's text slot held the reminder text whenever one was set.
        val normalizedPlan = editedTrigger(
            normalized, current, current.id, current.threadId, preferredNext,
        ).copy(
            goal = goal, reminderText = reminder,
        )
        // A wording-only edit preserves the original due instant instead of
        // moving it to the time of the edit.
        val timingTouched = listOf("at", "intervalMinutes", "repeatAt", "repeatTimes", "repeatZone", "weekdays")
            .any { args.o[it] != null && args.o[it] !is JsonNull }
        // A timing key sent as JSON null counts as untouched, so the plan keeps its stored
        // nextAtMs.
        return if (timingTouched) normalizedPlan else normalizedPlan.copy(nextAtMs = current.nextAtMs)
    }
}
