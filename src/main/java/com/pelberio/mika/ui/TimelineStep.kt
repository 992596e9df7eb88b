/*
 * One step of a run's timeline: its number, when it started relative to the run, the actions
 * shown to the user (and any tool errors), and the tags under it: tools, screenshots, time spent
 * and failure.
 */
package com.pelberio.mika.ui

/** A recorded step; [elapsedMs] is counted from the run's first event. */
data class TimelineStep(
    val step: Int,
    val elapsedMs: Long,
    val lines: List<String>,
    val tags: List<String>,
    val failed: Boolean,
)
