/*
 * The plan editor's repeat modes. The editor's option list follows this order.
 */
package com.pelberio.mika.core.trigger

enum class PlanRepeat {
    /** Runs once at the first time. */
    Once,

    /** Runs at the first time and then every intervalMinutes. */
    Interval,

    /** Runs at the given clocks every day. */
    Daily,

    /** Runs at the given clocks on the selected weekdays. */
    Weekly,
}
