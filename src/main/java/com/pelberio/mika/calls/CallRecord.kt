/*
 * Holds one finished call as a serializable value: the possibly unknown number, direction, start
 * and end times in milliseconds, result text, transcript, and optional task and audio report.
 */
package com.pelberio.mika.calls

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets input omit handled, task and audioReport, which then become false,
 * null and null.
 */
@Serializable
data class CallRecord(
    val id: String,
    val number: String?,
    val direction: CallDirection,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val result: String,
    val transcript: List<CallTranscriptLine>,
    val handled: Boolean = false,
    val task: CallTaskBrief? = null,
    val audioReport: CallAudioReport? = null,
) {
    /** Prints only the direction and the result. */
    override fun toString(): String = "CallRecord(direction=$direction, result=$result)"
}
