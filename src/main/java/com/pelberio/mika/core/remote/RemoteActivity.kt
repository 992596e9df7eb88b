/*
 * How many remote clients called in recently, and when the last call came.
 */
package com.pelberio.mika.core.remote

/** 远程访问活动概况。 */
data class RemoteActivity(
    val clients: Int = 0,
    /** Time of the latest call, 0 when there was none. */
    val lastSeenMs: Long = 0L,
)
