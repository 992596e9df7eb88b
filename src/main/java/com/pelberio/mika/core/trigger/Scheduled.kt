/*
 * What the host's scheduler reports after saving a plan: whether it could book an exact alarm, and
 * if not, whether the user was shown a notification that opens the alarm permission.
 */
package com.pelberio.mika.core.trigger

data class Scheduled(
    /** False when the plan was saved without exact timing and may run late. */
    val onTime: Boolean,
    /** With onTime false: whether a notification pointing to the setting was shown. */
    val userNotified: Boolean,
)
