/*
 * The reasons editedTrigger rejects a plan draft, and the exception that carries one. Each reason
 * maps to one message in the plan editor.
 */
package com.pelberio.mika.core.trigger

enum class PlanValidation {
    MissingContent,
    ContentTooLong,
    ConditionTooLong,
    ReminderWithCondition,
    InvalidFirstTime,
    TimeNotFuture,
    InvalidInterval,
    InvalidClock,
    InvalidZone,
    InvalidWeekdays,
    InvalidCooldown,
}

/** Thrown by editedTrigger with the first check that failed. */
class PlanValidationException(val reason: PlanValidation) : IllegalArgumentException(reason.name)
