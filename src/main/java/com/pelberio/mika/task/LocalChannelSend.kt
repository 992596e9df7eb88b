/*
 * Routes deliveries on the app-local channel to notifications, looking up the run by the
 * delivery's thread id. Asks only refresh the run's notifications. Results and other kinds are
 * handed to notifyDelivery, whose outcome is returned as is.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome

/**
 * App-local channel: an ask refreshes its run's notifications; a result of a non-parallel run reuses
 * the fixed result notification id, every other delivery gets a fresh id.
 */
internal suspend fun TaskService.localChannelSend(peer: ChannelPeer, delivery: Delivery): SendOutcome = when (delivery) {
    is Delivery.Ask -> {
        // An ask whose thread has no run still reports Delivered, even though nothing is
        // refreshed.
        val run = center.byConversation(delivery.threadId)
        if (run != null) refreshNotifications(run)
        SendOutcome.Delivered
    }
    is Delivery.Result -> {
        // A result whose thread has no run gets a fresh id, just like a result of a parallel run.
        val run = center.byConversation(delivery.threadId)
        // fixed notification id shared by results of non-parallel runs
        val id = if (run != null && !run.parallel) 2 else TaskService.nextResultId()
        TaskService.notifyDelivery(this, delivery, id)
    }
    else -> TaskService.notifyDelivery(this, delivery, TaskService.nextResultId())
}
