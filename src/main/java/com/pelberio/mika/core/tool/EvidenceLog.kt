/*
 * The observations a run has gathered so far, in the order the tool calls produced them. The
 * dispatcher appends each call's observations; tools read the log when turning a result into new
 * observations.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.observation.Observation

class EvidenceLog {
    private val items = mutableListOf<Observation>()

    /** Everything recorded so far, oldest first. */
    val observations: List<Observation> get() = synchronized(items) { items.toList() }

    fun add(more: List<Observation>) {
        synchronized(items) { items += more }
    }
}
