/*
 * The hook through which run recovery settles the trigger window of a run that a process restart
 * interrupted: the window key and the state the window ends in.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trigger.TriggerWindowState

fun interface TriggerOutcomes {
    fun record(windowKey: String, outcome: TriggerWindowState)
}
