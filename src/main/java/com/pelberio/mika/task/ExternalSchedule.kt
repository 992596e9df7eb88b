/*
 * Lets another app schedule a task by broadcast: the intent's "prompt" is the goal and its "at"
 * the time (epoch milliseconds, an ISO instant, or a local date-time in the device's zone). It is
 * accepted only while the external-schedule setting is on; the plan gets its own new conversation
 * and is marked as coming from outside.
 */
package com.pelberio.mika.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.trigger.Scheduled
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerSource
import com.pelberio.mika.settings.FeatureFlags
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

object ExternalSchedule {
    /** Schedules [prompt] at [at]; refused with IllegalArgumentException or IllegalStateException. */
    fun accept(context: Context, prompt: String?, at: String?): Scheduled {
        check(FeatureFlags.get(context).externalSchedule()) { "external scheduling is off" }
        val goal = requireNotNull(prompt?.trim()?.takeIf { it.isNotEmpty() }) { "missing prompt" }
        val atMs = parseAt(requireNotNull(at?.trim()?.takeIf { it.isNotEmpty() }) { "missing at" })
        val plan = TriggerDefinition(
            id = UUID.randomUUID().toString(),
            threadId = ConversationStore.shared(context).newConversation(),
            goal = goal,
            nextAtMs = atMs,
            source = TriggerSource.External,
        )
        return TriggerRuntime.schedule(context, plan)
    }

    internal fun parseAt(at: String): Long =
        at.toLongOrNull()
            ?: runCatching { Instant.parse(at).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
            ?: throw IllegalArgumentException("bad time: $at")
}

/** Receives the schedule broadcast and hands it to ExternalSchedule off the main thread. */
class ExternalScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread { externalScheduleOnReceive(context, intent, pending) }.start()
    }
}
