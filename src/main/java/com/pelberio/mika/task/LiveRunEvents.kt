/*
 * Routes live run events into task run state. Activity events are added to the activity log and
 * published again as a view. Three named state events pass their detail to the steer-join handling
 * or joinSteer, a notify_user event posts its message as a notification, and all other events are ignored.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink

/**
 * Live run records into [TaskRun] activity and reply-control state.
 */
internal class LiveRunEvents(private val taskRun: TaskRun) : RunSink {
    override fun event(e: RunEvent) {
        if (e is RunEvent.Activity) {
            synchronized(taskRun.service.taskState.shownLock) {
                // The size is read under the same lock as the add, so it always counts this event;
                // shownLock is taken first.
                val n = synchronized(taskRun.activityLog) {
                    taskRun.activityLog.add(e)
                    taskRun.activityLog.size
                }
                taskRun._activities.value = taskRun.logView(n)
            }
        }
        else if (e is RunEvent.State && e.name == "reply_interrupted") taskRun.steerJoin.interrupted(e.detail)
        else if (e is RunEvent.State && e.name == "reply_finished_before_steer") taskRun.steerJoin.finished(e.detail)
        else if (e is RunEvent.State && e.name == "steer_received") taskRun.joinSteer(e.detail)
        else if (e is RunEvent.State && e.name == "notify_user") TaskService.notifyDelivery(taskRun.service,
            com.pelberio.mika.core.run.Delivery.Notice(java.util.UUID.randomUUID().toString(), taskRun.conversationId, e.detail.orEmpty()), 0)
    }
}
