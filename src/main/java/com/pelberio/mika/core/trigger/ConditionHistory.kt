/*
 * Decides what an edited plan keeps of its condition-tracking state: the last result and the
 * observed and baseline values belong to one condition, so they survive an edit only while the
 * condition text stays the same; the last fire time always carries over for the cooldown.
 */
package com.pelberio.mika.core.trigger

/**
 * This plan with [original]'s condition history when both check the same condition; with a
 * changed or removed condition the history is cleared, so the new condition starts fresh.
 */
fun TriggerDefinition.withConditionHistoryFrom(original: TriggerDefinition): TriggerDefinition =
    if (conditionGoal != null && conditionGoal == original.conditionGoal) {
        copy(
            lastConditionMet = original.lastConditionMet,
            lastValue = original.lastValue,
            baselineValue = original.baselineValue,
            baselineAtMs = original.baselineAtMs,
            lastFiredAtMs = original.lastFiredAtMs,
        )
    } else {
        copy(lastConditionMet = null, lastValue = null, baselineValue = null, baselineAtMs = null)
    }
