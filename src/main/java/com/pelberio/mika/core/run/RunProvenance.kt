/*
 * Where a run came from and whether someone is around to answer it. The origin decides queueing,
 * titling and learning; the attendance decides whether a run may wait on the user.
 */
package com.pelberio.mika.core.run

import kotlinx.serialization.Serializable

/** 运行的来源。 */
enum class RunOrigin { Ui, Trigger, Mcp, Channel, Child }

/**
 * Whether the user can be reached while the run goes on. The names are sent over intents and
 * matched back by name, so they must stay stable.
 */
enum class Attendance {
    /** The user is at the phone. */
    Present,
    /** The user is away but can be asked through a channel or notification. */
    Reachable,
    /** Nobody is expected to answer; the run must not block on the user. */
    Unattended,
}

/** 来源与在场情况；默认是用户在手机前发起的任务。 */
@Serializable
data class RunProvenance(
    val origin: RunOrigin = RunOrigin.Ui,
    val attendance: Attendance = Attendance.Present,
)
