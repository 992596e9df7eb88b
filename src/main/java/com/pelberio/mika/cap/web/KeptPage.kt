/*
 * A page Mika keeps running after a run ended (a video, a timer, a page the user wants to glance
 * at): which run and conversation it came from, its host, and when it closes by itself.
 */
package com.pelberio.mika.cap.web

/** 保活中的页面。 */
data class KeptPage(
    val id: Long,
    val runId: String?,
    val conversationId: String,
    val host: String,
    /** Wall-clock millis at which the keeper closes it. */
    val closesAt: Long,
)
