/*
 * One due time of a plan and how far it got: claimed when the alarm fired, dispatched to a run,
 * its action dispatched after a met condition, delivered, skipped (with a reason such as cooldown,
 * condition_not_met, unchanged or plan_edited), failed, or unknown when the run was interrupted.
 */
package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

@Serializable
enum class TriggerWindowState { Claimed, Dispatched, ActionDispatched, Delivered, Skipped, Failed, Unknown }

/** The window of plan [triggerId] due at [dueAtMs]; [key] names it to the runs it starts. */
@Serializable
data class TriggerWindow(
    val triggerId: String,
    val dueAtMs: Long,
    val state: TriggerWindowState,
    val reason: String? = null,
    val updatedAtMs: Long = 0,
) {
    val key: String get() = keyOf(triggerId, dueAtMs)

    companion object {
        fun keyOf(triggerId: String, dueAtMs: Long): String = "$triggerId@$dueAtMs"
    }
}
