/*
 * Holds private, serializable condition-tracking state; every optional value starts as null or
 * empty.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trigger.ConditionNotify
import com.pelberio.mika.core.trigger.TriggerSource
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that omits fields, and a
 * no-argument constructor call gives a starting state.
 */
@Serializable
private data class ConditionPlanState(
    val notifyWhen: ConditionNotify = ConditionNotify.BecomesMet,
    val cooldownMs: Long? = null,
    val lastValue: String? = null,
    val baselineValue: String? = null,
    val baselineAtMs: Long? = null,
    val lastFiredAtMs: Long? = null,
    val calendarTimes: List<String> = emptyList(),
    val source: TriggerSource = TriggerSource.Model,
)
