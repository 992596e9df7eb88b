/*
 * Sends the run's result, then writes into a caller-owned flag whether it arrived. judgeAndLearn
 * reads that same kind of flag to decide whether to downgrade a trigger window, so this must run
 * before judging for that check to see the delivery. A trigger result is recorded only for a
 * delivered run that has a window key.
 */
package com.pelberio.mika.task

import android.content.Context
import android.util.Log
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.DeliveryState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Notify the result and, once it was delivered, record the outcome in the run's trigger window
 * (if it has one): delivered on success, action failed otherwise.
 */
internal suspend fun TaskService.recordDelivery(delivered: Ref.BooleanRef, run: TaskRun, end: TaskState, deliveryId: String, scope: CoroutineScope, app: Context) {
    // Assigned on every call, so any state other than Delivered resets the flag to false.
    delivered.element = notifyResult(run, end, deliveryId) == DeliveryState.Delivered
    if (delivered.element) {
        run.triggerWindowKey?.let { windowKey ->
            runCatching {
                if (end is TaskState.Succeeded) {
                    TriggerRuntime.delivered(app, windowKey)
                } else {
                    // The reason is the second part of describe's pair. Recording errors are only
                    // logged, so the delivery result stays as set above.
                    TriggerRuntime.actionFailed(app, windowKey, TaskService.describe(end).second)
                }
            }.onFailure { e -> Log.w("MikaTask", "could not record trigger result", e) }
        }
    }
}
