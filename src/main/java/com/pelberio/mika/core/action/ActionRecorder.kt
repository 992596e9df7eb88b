/*
 * Writes the user-visible activity line of each logged call to the run's event sink: the step,
 * the tool's label, its target text and whether it failed, stamped with the clock.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink

class ActionRecorder(private val sink: RunSink, private val clock: () -> Long) {
    fun activity(step: Int, label: String, target: String?, failed: Boolean) {
        sink.event(RunEvent.Activity(clock(), step, label, target?.takeIf { it.isNotBlank() }, failed = failed))
    }
}
