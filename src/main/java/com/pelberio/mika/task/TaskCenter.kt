/*
 * Owns the runs of the task service: which are running and which wait in the start queue (within
 * the parallel limit), the lifecycle record of each run, the follow-up queue, and the claims runs
 * hold on apps so two runs never drive the same app. Runs are identified through the key and
 * conversation functions; new runs come from the factory.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.takeover.TakeoverQueue
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** 任务中心。 */
class TaskCenter<R : Any>(
    private val limit: () -> ParallelLimit,
    private val conversationOf: (R) -> String,
    private val keyOf: (R) -> String,
    val store: RunStore,
    resources: ResourceScheduler,
    val followUps: FollowUpQueue,
    private val factory: (conversationId: String, goal: String) -> R,
) {
    private val running = ArrayList<R>()
    private val queued = ArrayList<R>()
    private val seenChannelMessages = HashSet<String>()
    private val startedFollowUps = HashSet<String>()
    private val records = HashMap<String, String>()
    /** App claims: package key to the run key holding it and its still-used check. */
    private val claims = HashMap<String, Pair<String, () -> Boolean>>()

    val clipLock = ReentrantLock()
    val takeoverQueue: TakeoverQueue = resources.takeoverQueue

    @Synchronized fun runs(): List<R> = running + queued
    @Synchronized fun running(): List<R> = running.toList()
    @Synchronized fun queued(): List<R> = queued.toList()
    @Synchronized fun isQueued(run: R): Boolean = queued.any { it === run }
    @Synchronized fun byKey(key: String): R? = runs().firstOrNull { keyOf(it) == key }
    @Synchronized fun byConversation(conversationId: String): R? = runs().firstOrNull { conversationOf(it) == conversationId }

    /**
     * Starts a run for [goal] in [conversation], or queues it when [queueHere] and the limit is
     * reached. Repeated channel messages and follow-ups start nothing.
     */
    @Synchronized
    fun tryStart(
        conversation: String,
        goal: String,
        queueHere: Boolean,
        channelPeer: ChannelPeer?,
        channelMessageId: String?,
        followUp: QueuedFollowUp?,
    ): StartResult<R> {
        if (channelPeer != null && channelMessageId != null &&
            !seenChannelMessages.add("${channelPeer.channelId}/$channelMessageId")
        ) return StartResult.DuplicateChannelMessage
        if (followUp != null && followUp.id in startedFollowUps) return StartResult.DuplicateFollowUp
        if (byConversation(conversation) != null) return StartResult.AlreadyRunningInConversation
        if (followUp != null) {
            startedFollowUps += followUp.id
            followUps.remove(followUp.id)
        }
        val run = factory(conversation, goal)
        store.save(StoredRun(RunId(keyOf(run)), conversation, goal, RunPhase.Running, active = true))
        return if (queueHere && running.size >= limit().max) {
            queued += run
            StartResult.Queued(run, queued.size)
        } else {
            running += run
            StartResult.Started(run)
        }
    }

    @Synchronized
    fun markRunning(run: R) {
        update(run) { it.copy(active = true) }
    }

    @Synchronized
    fun markRecord(run: R, recordId: String) {
        records[keyOf(run)] = recordId
    }

    @Synchronized
    fun markResult(run: R, text: String, deliveryId: String, succeeded: Boolean) {
        update(run) { it.copy(phase = RunPhase.Ended, reply = text, runSucceeded = succeeded) }
    }

    @Synchronized
    fun markDelivered(run: R) {
        update(run) { it.copy(phase = RunPhase.Ended, active = false) }
    }

    private fun update(run: R, change: (StoredRun) -> StoredRun) {
        store.get(RunId(keyOf(run)))?.let { store.save(change(it)) }
    }

    /** Removes the ended run and returns the queued runs promoted to start in its place. */
    @Synchronized
    fun onEnded(run: R): List<R> {
        running.removeAll { it === run }
        queued.removeAll { it === run }
        update(run) { if (it.phase == RunPhase.Running) it.copy(phase = RunPhase.Ended, active = false) else it.copy(active = false) }
        records.remove(keyOf(run))
        claims.entries.removeAll { it.value.first == keyOf(run) }
        val promoted = ArrayList<R>()
        while (queued.isNotEmpty() && running.size < limit().max) {
            val next = queued.removeAt(0)
            running += next
            promoted += next
        }
        return promoted
    }

    /** Ends [run] if it still waits in the queue. */
    @Synchronized
    fun cancelIfQueued(run: R): Boolean {
        if (!queued.removeAll { it === run }) return false
        update(run) { it.copy(phase = RunPhase.Ended, active = false) }
        return true
    }

    /** Follow-ups ready to start: those of conversations without a live run. */
    @Synchronized
    fun takeReady(conversationId: String?): List<QueuedFollowUp> {
        val ready = followUps.all().filter {
            !it.claimed && (conversationId == null || it.conversationId == conversationId) &&
                byConversation(it.conversationId) == null
        }
        ready.forEach { followUps.remove(it.id) }
        return ready
    }

    /** Keeps [item] in the durable queue, claimed, while it starts. */
    @Synchronized
    fun persistFollowUp(item: QueuedFollowUp): Boolean {
        followUps.remove(item.id)
        return followUps.add(item.copy(claimed = true))
    }

    /** True when the message can start now; otherwise it waits behind the conversation's run. */
    @Synchronized
    fun deferOrStart(conversationId: String, text: String, messageId: String, source: QueuedSource): Boolean {
        if (byConversation(conversationId) == null) return true
        followUps.add(QueuedFollowUp(messageId, conversationId, text, System.currentTimeMillis(), source))
        return false
    }

    /** Claims [pkg] for [runKey]; false while another run still uses it. */
    @Synchronized
    fun reserve(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean {
        if (!appFree(pkg, runKey, stillUsed)) return false
        claims[pkg] = runKey to stillUsed
        return true
    }

    /** Whether [pkg] is free for [runKey]: unclaimed, its own, or no longer used by its holder. */
    @Synchronized
    fun appFree(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean {
        val (holder, used) = claims[pkg] ?: return true
        if (holder == runKey) return true
        if (byKey(holder) != null && used()) return false
        claims.remove(pkg)
        return true
    }

    /** Waits up to [timeoutMs] until [pkg] is free for [runKey] and [free] agrees. */
    suspend fun awaitApp(pkg: String, runKey: String, timeoutMs: Long, free: suspend () -> Boolean): AppWait =
        withTimeoutOrNull(timeoutMs) {
            while (!(appFree(pkg, runKey) { true } && free())) delay(500L)
            AppWait.Free
        } ?: AppWait.TimedOut
}
