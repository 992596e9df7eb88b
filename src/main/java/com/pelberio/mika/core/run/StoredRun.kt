/*
 * The persisted record of a run's lifecycle, kept so that a restarted process can tell which runs
 * were cut off and what the finished ones answered.
 */
package com.pelberio.mika.core.run

/** 运行阶段。 */
enum class RunPhase {
    Running,
    /** Finished normally; [StoredRun.reply] holds the answer if there was one. */
    Ended,
    /** Cut off by the process going away before it ended. */
    Interrupted,
}

/** 持久化的运行记录。 */
data class StoredRun(
    val id: RunId,
    val threadId: String,
    val goal: String,
    val phase: RunPhase,
    /** Whether the run is still held by a live process. */
    val active: Boolean = false,
    val reply: String? = null,
    val runSucceeded: Boolean? = null,
    /** Trigger window and condition, kept so recovery can find the window again. */
    val triggerWindowKey: String? = null,
    val triggerCondition: String? = null,
)
