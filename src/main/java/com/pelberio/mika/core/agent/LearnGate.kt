/*
 * Decides whether a finished run is worth saving as a replayable route: only a plain, judged
 * success of a real goal with a record, and only while routes are switched on.
 */
package com.pelberio.mika.core.agent

/** 运行后学习的闸门。 */
object LearnGate {
    fun shouldSaveRoute(routesOn: Boolean, state: TaskState, outcome: RunOutcome, runId: String, goal: String): Boolean =
        routesOn && state is TaskState.Succeeded && !state.doubtful &&
            outcome == RunOutcome.Done && runId.isNotBlank() && goal.isNotBlank()
}
