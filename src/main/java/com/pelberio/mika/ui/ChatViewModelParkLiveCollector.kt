/*
 * Keeps a parked run's exchange current from its task-state flow and ends the parking once the
 * task stops being active.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.TaskState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for a parked run's task-state flow: folds each active state into the parked exchange so
 * the card stays current while off-screen. On a finished, non-idle state it drops the parked record
 * and cancels its [Job].
 */
internal class ParkLiveCollector(
    private val model: ChatViewModel,
    private val id: String,
) : FlowCollector<TaskState> {
    override suspend fun emit(value: TaskState) {
        if (!ChatViewModel.active(value)) {
            // An inactive Idle state returns without touching anything; any other inactive state
            // removes the record and cancels its job.
            if (value != TaskState.Idle) {
                model.parked.remove(id)
                model.parkedJobs.remove(id)?.cancel()
            }
            return
        }
        // States arriving after the record is gone are skipped; screenSeen and pipClosed carry
        // over unchanged while only the exchange is re-reduced.
        model.parked[id]?.let { p ->
            model.parked[id] = ChatViewModel.Parked(
                ChatViewModel.reduce(p.exchange, value, model.appLabel, model.toolLabels::label),
                p.screenSeen,
                p.pipClosed,
            )
        }
    }
}
