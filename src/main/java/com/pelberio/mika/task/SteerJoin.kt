/*
 * Pairs a steer the run received with the reply it cut into: the loop reports a reply it
 * interrupted or one that finished before the steer arrived, and joined() marks the steer Joined
 * with that reply attached.
 */
package com.pelberio.mika.task

/** 中途消息与回复的对接。 */
class SteerJoin {
    private var interrupted: String? = null
    private var finished: String? = null

    @Synchronized
    fun interrupted(text: String?) { interrupted = text }

    @Synchronized
    fun finished(text: String?) { finished = text }

    /** [notes] with the steer [messageId] joined; the pending replies are used up. */
    @Synchronized
    fun joined(notes: List<SteerNote>, messageId: String?): List<SteerNote> {
        val i = interrupted
        val f = finished
        interrupted = null
        finished = null
        return notes.map {
            if (it.id == messageId) it.copy(state = SteerState.Joined, interrupted = i, finished = f) else it
        }
    }
}
