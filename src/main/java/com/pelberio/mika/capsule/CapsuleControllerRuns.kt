/*
 * Turns each new task run list into one flow of capsule runs. The caller keeps the last list in
 * previous between calls, so runs that have just finished and left the list stay visible. The
 * final order follows the takeover queue.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the card runs for [current], also keeping finished runs that have just left the list. */
internal suspend fun CapsuleController.runsFlow(
        scope: FlowCollector<List<CapsuleRun>>,
        previous: Ref.ObjectRef<List<TaskRun>>,
        current: List<TaskRun>,
) {
        // Runs from the last list that are no longer listed and no longer active
        val gone = previous.element.filter { r -> current.none { it === r } && !TaskService.isActive(r.state.value) }
        // Storing the list now makes the next call compare against this one.
        previous.element = current
        // Finished runs go after listed ones, for example current [A, B] plus a finished C gives
        // [A, B, C].
        val all = current + gone
        // Drop exchanges of runs that are no longer shown
        exchanges.keys.retainAll(all.map { it.key }.toSet())
        // With no runs, a single empty list is emitted rather than combining no flows.
        val flow: Flow<List<CapsuleRun>> = if (all.isEmpty()) {
            flowOf(emptyList())
        } else {
            // Each run's state, stage, activities, display, web and steer flows make one
            // CapsuleRun, and any change in any run re-emits the whole list.
            combine(all.map { r ->
                combine(r.state, r.takeoverStage, r.activities, r.displayId, r.webOpen) { state, stage, activities, displayId, webOpen ->
                    capsuleRun(r, state, stage, activities, displayId, webOpen)
                }.combine(r.steers) { run, steers -> run.copy(steers = steers) }
            }) { it.toList() }
                .combine(takeoverQueue.changes) { runs, _ -> queueOrdered(all, runs) }
        }
        scope.emitAll(flow)
}
