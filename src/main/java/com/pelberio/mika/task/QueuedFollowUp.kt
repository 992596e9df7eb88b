/*
 * A message waiting to become the next run of its conversation: typed as an explicit follow-up,
 * or deferred (Fallback) because the live run could not take it. It keeps the provenance and
 * channel it arrived with; claimed marks an item a start has taken.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.RunProvenance

/** 排队来源。 */
enum class QueuedSource { Explicit, Fallback }

/** 排队的补充输入。 */
data class QueuedFollowUp(
    val id: String,
    val conversationId: String,
    val text: String,
    val createdAtMs: Long,
    val source: QueuedSource,
    val provenance: RunProvenance = RunProvenance(),
    val channelPeer: ChannelPeer? = null,
    val channelMessageId: String? = null,
    val claimed: Boolean = false,
)
