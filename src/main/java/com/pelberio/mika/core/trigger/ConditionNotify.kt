/*
 * When a conditional plan runs its goal: only when the condition turns from not met to met, or on
 * every check that finds it met. wire is the name the schedule_task tool reads and reports.
 */
package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

@Serializable
enum class ConditionNotify(val wire: String) {
    BecomesMet("becomes_met"),
    EachTimeMet("each_time_met"),
    ;

    companion object {
        /** The mode named [wire], or null for an unknown name. */
        fun ofWire(wire: String): ConditionNotify? = entries.firstOrNull { it.wire == wire }
    }
}
